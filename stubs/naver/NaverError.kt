// Stand-in for the Naver login SDK error state: the kind and description of the last Naver login
// or profile error, cleared by a successful login.
package naver

object NaverError {
    enum class Error(val code: Int) {
        NONE(0),
        NOT_INITIALIZED(1),
        NO_ACCOUNT(2),
        NOT_LOGGED_IN(3),
    }

    @Volatile
    var error: Error = Error.NONE
        private set

    @Volatile
    var description: String? = null
        private set

    internal fun record(error: Error, description: String?) {
        this.error = error
        this.description = description
    }
}
