// Stand-in for the Naver login SDK OAuth login callback: a = error, b = failure, c = success.
package com.navercorp.nid.oauth

interface e_2 {
    fun a(code: Int, message: String)

    fun b(code: Int, message: String)

    fun c()
}
