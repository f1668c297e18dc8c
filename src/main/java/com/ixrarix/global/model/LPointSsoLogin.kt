/*
 * Converts an untyped key-value map, such as parsed response data, into a record whose fields are
 * all text. Each field is read from the map by its own name and converted to a string.
 */
package com.ixrarix.global.model

data class LPointSsoLogin(
    val ssoTkn: String,
    val acesTkn: String,
    val rnwTkn: String,
    val reJoinImpDv: String,
    val reJoinImpRson: String,
    val onlCstTpC: String,
    val ageDc: String,
    val frnYn: String,
    val lv2CtfTkn: String,
    val rspC: String,
    val rspDtc: String,
    val rspClac: String,
    val rspMsgCn: String
) {
    companion object {
        fun from(map: Map<String, Any>): LPointSsoLogin {
            // Map delegation looks up the key equal to the variable name when it is read. A
            // missing key throws NoSuchElementException, so all thirteen keys must be present.
            val ssoTkn by map
            val acesTkn by map
            val rnwTkn by map
            val reJoinImpDv by map
            val reJoinImpRson by map
            val onlCstTpC by map
            val ageDc by map
            val frnYn by map
            val lv2CtfTkn by map
            val rspC by map
            val rspDtc by map
            val rspClac by map
            val rspMsgCn by map
            // The values are typed Any, so toString leaves strings unchanged, but a number such as
            // 200.0 becomes "200.0" rather than "200".
            return LPointSsoLogin(
                ssoTkn = ssoTkn.toString(),
                acesTkn = acesTkn.toString(),
                rnwTkn = rnwTkn.toString(),
                reJoinImpDv = reJoinImpDv.toString(),
                reJoinImpRson = reJoinImpRson.toString(),
                onlCstTpC = onlCstTpC.toString(),
                ageDc = ageDc.toString(),
                frnYn = frnYn.toString(),
                lv2CtfTkn = lv2CtfTkn.toString(),
                rspC = rspC.toString(),
                rspDtc = rspDtc.toString(),
                rspClac = rspClac.toString(),
                rspMsgCn = rspMsgCn.toString()
            )
        }
    }
}
