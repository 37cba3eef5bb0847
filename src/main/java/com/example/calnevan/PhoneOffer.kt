package com.example.calnevan

import org.json.JSONObject

/**
 * Files the PC offers to the phone. A blank folderId means the offer names no granted folder and is
 * shown to the user.
 */
data class PhoneOffer(
    val id: String,
    val folderId: String,
    val pc: String,
    val total: Long,
    val destinationPath: String,
    val overwrite: Boolean,
    val files: List<PhoneOfferFile>
) {
    companion object {
        /**
         * folderId, pc and destinationPath default to "", overwrite to false and total to the sum
         * of the file sizes.
         */
        fun parse(json: JSONObject): PhoneOffer {
            val rows = json.getJSONArray("files")
            val files = (0 until rows.length()).map { index ->
                val item = rows.getJSONObject(index)
                PhoneOfferFile(
                    id = item.getString("id"),
                    name = item.getString("name"),
                    relative = item.getString("relative"),
                    directory = item.optBoolean("directory", false),
                    size = item.optLong("size"),
                    hash = item.optString("hash")
                )
            }
            return PhoneOffer(
                id = json.getString("id"),
                folderId = json.optString("folderId"),
                pc = json.optString("pc"),
                total = json.optLong("total", files.sumOf { it.size }),
                destinationPath = json.optString("destinationPath"),
                overwrite = json.optBoolean("overwrite", false),
                files = files
            )
        }
    }
}
