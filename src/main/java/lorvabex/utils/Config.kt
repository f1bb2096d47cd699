package lorvabex.utils

/**
 * API paths, appended to "https://<domain><hostingPath>".
 */
object Config {
    const val GET_CHECK_MAIL_PHONE_AVAIL_API = "signup/availability"
    const val POST_SIGN_UP_API = "signup"
    const val POST_SIGN_UP_OTP_API = "signup/otp"
}
