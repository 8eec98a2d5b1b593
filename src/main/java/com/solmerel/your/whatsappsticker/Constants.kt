/*
 * Names shared across screens: the Hawk key that holds the stored pack list, the intent extra keys
 * (such as the editor's result file path) and two integer codes.
 */
package com.solmerel.your.whatsappsticker

const val HAWK_KEY_STICKERPACKS = "stickerpacks"
const val STICKERPACK_IDENTIFIER_EXTRA = "stickerpack_identifier"
const val STICKER_POSITION = "sticker_position"
const val STICKER_FILE_PATH = "sticker_file_path"
const val STICKER_CREATE_REQUEST = 1
const val ADD_PACK = 200
const val EXTRA_STICKER_PACK_ID = "sticker_pack_id"
const val EXTRA_STICKER_PACK_AUTHORITY = "sticker_pack_authority"
const val EXTRA_STICKER_PACK_NAME = "sticker_pack_name"
