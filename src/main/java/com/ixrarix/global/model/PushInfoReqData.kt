/*
 * Carries a device's push identifiers plus optional consent and language values. Every field is
 * marked @Expose, so Gson's expose filter keeps them all.
 */
package com.ixrarix.global.model

import com.google.gson.annotations.Expose

data class PushInfoReqData(
    @Expose val devcSeCd: String, // 단말구분코드
    @Expose val pushDevcId: String, // 푸시단말기KEY값
    @Expose val pushUuid: String, // 푸시단말기UUID
    @Expose var mrktAgmYn: String? = null, // 마케팅수신동의여부
    @Expose var infLnmAgmYn: String? = null, // 정보성공지수신동의여부
    @Expose var tqttAgmYn: String? = null,
    @Expose var lnggCd: String? = null, // 언어코드
)
