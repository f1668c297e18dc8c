// Stand-in for the Naver login SDK API callback: a = error, b = failure, onSuccess = result.
package c4

interface a_2<T> {
    fun a(code: Int, message: String)

    fun b(code: Int, message: String)

    fun onSuccess(result: T)
}
