/*
 * One test runs StickerPackValidator over packs whose files storePack wrote. The default pack from
 * pack() must pass. Each later call changes one argument and expects an IllegalStateException
 * whose message contains the phrase for that rule. The extra images written first give the broken
 * cases real files on disk.
 */
package com.solmerel.your.whatsappsticker

import android.graphics.Bitmap
import com.solmerel.your.whatsappsticker.whatsapp.Sticker
import com.solmerel.your.whatsappsticker.whatsapp.StickerPack
import com.solmerel.your.whatsappsticker.whatsapp.StickerPackValidator
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StickerPackValidatorTest {

    private fun pack(
        id: String = "p", name: String = "Cats", publisher: String = "Me", tray: String = "tray.png",
        email: String = "", website: String = "", stickers: List<String> = listOf("s1.webp", "s2.webp", "s3.webp", ""),
        emojis: Int = 1
    ) = StickerPack(id, name, publisher, tray, email, website, "", "").apply {
        // Each sticker gets emojis copies of the same emoji; a file name of "" is an empty slot,
        // as a deleted sticker leaves behind.
        this.stickers = stickers.map { Sticker(it, List(emojis) { "😀" }) }
    }

    private fun assertRejected(reason: String, pack: StickerPack) {
        val e = assertThrows(IllegalStateException::class.java) { StickerPackValidator.verifyStickerPackValidity(app, pack) }
        // The message is also passed as the failure text, so a mismatch shows what the validator
        // actually said.
        assertTrue(e.message, e.message!!.contains(reason))
    }

    @Test
    fun acceptsValidPackAndRejectsEachBrokenRule() {
        storePack("p")
        val dir = File(app.filesDir, "p")
        // Broken files sit beside the valid ones: a 100x100 tray, a PNG sticker and a 256x256 WebP
        // sticker.
        writeImage(File(dir, "big.png"), 100, 100, Bitmap.CompressFormat.PNG)
        writeImage(File(dir, "x.png"), 512, 512, Bitmap.CompressFormat.PNG)
        writeImage(File(dir, "small.webp"), 256, 256, Bitmap.CompressFormat.WEBP_LOSSY)

        StickerPackValidator.verifyStickerPackValidity(app, pack())
        assertRejected("name is empty", pack(name = ""))
        assertRejected("longer than 128", pack(publisher = "x".repeat(129)))
        assertRejected("identifier may only contain", pack(id = "a/b"))
        assertRejected("missing", pack(tray = "none.png"))
        assertRejected("96x96", pack(tray = "big.png"))
        // Two files plus an empty slot fail the count, so empty names are not counted; the default
        // pack's trailing empty slot still passes.
        assertRejected("3 to 30 stickers", pack(stickers = listOf("s1.webp", "s2.webp", "")))
        assertRejected("image/webp", pack(stickers = listOf("s1.webp", "s2.webp", "x.png")))
        assertRejected("512x512", pack(stickers = listOf("s1.webp", "s2.webp", "small.webp")))
        assertRejected("more than 3 emojis", pack(emojis = 4))
        assertRejected("publisher email", pack(email = "not an address"))
        assertRejected("publisher website", pack(website = "not a site"))
    }
}
