package com.ixrarix.global.model

import com.google.gson.annotations.Expose as RequestField

/**
 * The agreement and language fields default to null, so only the three device identifiers are
 * required.
 */
data class PushInfoReqData(
    @RequestField val devcSeCd: String, // 단말구분코드
    @RequestField val pushDevcId: String, // 푸시단말기KEY값
    @RequestField val pushUuid: String, // 푸시단말기UUID
    @RequestField var mrktAgmYn: String? = null, // 마케팅수신동의여부
    @RequestField var infLnmAgmYn: String? = null, // 정보성공지수신동의여부
    @RequestField var tqttAgmYn: String? = null,
    @RequestField var lnggCd: String? = null, // 언어코드
)
