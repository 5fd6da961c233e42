/*
 * ApiError carries an error code, and text maps that code to a user-facing message. Codes not in
 * MESSAGES, including the "http_<status>" codes that Api produces, get the generic fallback
 * message.
 */
package az.secured.navmirror

/** Server error codes mapped to Azerbaijani messages for the user. */
class ApiError(val code: String) : Exception(code) {
    val text: String
        get() = MESSAGES[code] ?: "Xəta baş verdi. Yenidən cəhd edin."

    companion object {
        val MESSAGES = mapOf(
            "network" to "İnternet bağlantısını yoxlayın.",
            "name_required" to "Ad və soyadı yazın.",
            "email_invalid" to "Email ünvanı düzgün deyil.",
            "phone_invalid" to "Telefon nömrəsi düzgün deyil.",
            "password_short" to "Şifrə ən azı 8 simvol olmalıdır.",
            "password_long" to "Şifrə çox uzundur.",
            "password_mismatch" to "Şifrələr eyni deyil.",
            "email_taken" to "Bu email ilə hesab artıq var. Daxil olun və ya şifrəni bərpa edin.",
            "bad_credentials" to "Email və ya şifrə yanlışdır.",
            "bad_password" to "Şifrə yanlışdır.",
            "slow_down" to "Çox cəhd oldu. Bir az sonra yenidən yoxlayın.",
            "signed_out" to "Yenidən daxil olun.",
        )
    }
}
