package lorvabex.activity

import androidx.appcompat.app.AppCompatActivity

/**
 * The next sign-up step, started after a verified OTP. Its own work is not in this project.
 */
class InitiateEmailVerification : AppCompatActivity()
