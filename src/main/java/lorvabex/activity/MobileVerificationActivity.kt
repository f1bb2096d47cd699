/*
 * Runs the phone-OTP steps of sign-up for one screen: it reads a token, domain, password, logo
 * path and user data from the launching intent, falling back to the session for the domain and
 * logo. Verify posts step 2 with the stored token and the typed OTP, and on status 0 opens
 * InitiateEmailVerification with the result. Resend first checks that the email and phone are
 * free, then repeats step 1 with the saved user data, stores the new token it returns, and asks
 * the OTP endpoint to send a code for it. Each request goes to https plus the domain, the session
 * hosting path and a Config endpoint, on one queue, with a policy that never retries. The screen
 * is made untouchable while a request is in flight and touchable again in each response or error
 * listener.
 */
package lorvabex.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.android.volley.NoConnectionError
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.RetryPolicy
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.iw.wealthinsight.R
import lorvabex.utils.AppSession
import lorvabex.utils.Config
import lorvabex.utils.UtilityKotlin
import kotlinx.android.synthetic.main.activity_mobile_verification.*
import org.json.JSONException
import org.json.JSONObject

/**
 * Handles clicks itself, so the listeners set in setListener all arrive at onClick, which picks
 * the action by view id.
 */
class MobileVerificationActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Set in onCreate before getDataFromBundle, which needs it for the domain and logo fallbacks,
     * and read by every request to build its URL from the hosting path.
     */
    var mSession: AppSession? = null
    /**
     * Token sent with the OTP in step 2. It starts as the intent's token, or stays empty if none
     * was passed, and is replaced by the token from a successful resend of step 1.
     */
    private var token: String = ""
    /**
     * Host used in every request URL. It comes from the intent's domain_name, or from the
     * session's broker domain if that extra is absent.
     */
    private var mDomainName: String = ""
    private var mLogoPath: String = ""
    /**
     * Not sent by any request here; only forwarded to the next screen under the pass extra, and
     * empty when the intent has none.
     */
    private var mPass: String = ""
    /**
     * Sign-up fields (email, phone, name, password) that a resend sends again. Assigned once in
     * getDataFromBundle, before any click can read it.
     */
    private lateinit var mUserData: JSONObject
    private lateinit var mRequestQueue: RequestQueue

    /**
     * Order matters: the session must exist before getDataFromBundle reads its fallbacks, and the
     * fields must be filled before listeners let a click start a request.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mobile_verification)
        mSession = AppSession.getInstance(this)
        // One queue for all of this screen's requests, stopped in onDestroy.
        mRequestQueue = Volley.newRequestQueue(this)
        getDataFromBundle()
        setListener()
    }

    /**
     * Each value takes its intent extra when present, else a fallback, so the screen can be opened
     * with only some extras.
     */
    private fun getDataFromBundle() {
        val mIntent = intent
        if (mIntent != null && mIntent.hasExtra("token")) {
            token = mIntent.getStringExtra("token")!!
        }

        mDomainName = if (mIntent != null && mIntent.hasExtra("domain_name")) {
            mIntent.getStringExtra("domain_name")!!
        } else {
            mSession!!.userBrokerDomain
        }

        mPass = if (mIntent != null && mIntent.hasExtra("pass")) {
            mIntent.getStringExtra("pass")!!
        } else {
            ""
        }

        mLogoPath = if (mIntent != null && mIntent.hasExtra("logoPath")) {
            "${mIntent.getStringExtra("logoPath")}"
        } else {
            mSession!!.appLogo
        }

        // The string template turns a missing extra into the text null, which the case-insensitive
        // check catches. For example, with no userData extra the field becomes an empty
        // JSONObject, so a resend would send empty email and phone values.
        mUserData =
            if (TextUtils.isEmpty("${intent.getStringExtra("userData")}") || "${intent.getStringExtra("userData")}".equals(
                    "null",
                    true
                )
            ) JSONObject() else JSONObject("${intent.getStringExtra("userData")}")


    }



    /**
     * Start of the resend chain: availability check, then step 1 (callSignUpApi with the
     * JSONObject), then the OTP send. The resend spinner stays visible across all three calls
     * until the chain stops.
     */
    private fun callVerifyEmailAndPhoneApi(userData: JSONObject) {

        pb_resend_sms.smoothToShow()
        tv_sms_resend.visibility = View.INVISIBLE
        // Block touches while the request is running
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )

        // Both values are encoded with Uri.encode, so characters such as + and spaces reach the
        // query safely. For example, a phone of +1 555 becomes %2B1%20555. optString gives an
        // empty value when a field is missing.
        val url =
            "https://$mDomainName${mSession?.hostingPath}${Config.GET_CHECK_MAIL_PHONE_AVAIL_API}?email=${Uri.encode(userData.optString(
                "email"
            ))}&phone=${Uri.encode(userData.optString("phone"))}"
        // Touches are unblocked first in this listener, so the screen becomes usable again
        // whichever branch follows.
        val mRequest = StringRequest(Request.Method.GET, url,

            { mResponse ->
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                try {
                    val response = JSONObject(mResponse)


                    // A status of 0 means the request succeeded. Within it, a result data of 1
                    // means the email and phone are free. Any other data value, or a missing
                    // result, is shown as already taken.
                    if (response.optInt("status") == 0) {
                        val json = response.optJSONObject("result")
                        if (json != null && json.optInt("data") == 1) {
                            // This calls the JSONObject overload, which is step 1 of sign-up, not
                            // the OTP check. The spinner is left showing here because the chain
                            // continues.
                            callSignUpApi(userData)
                        } else {
                            pb_resend_sms.hide()
                            tv_sms_resend.visibility = View.VISIBLE
                            UtilityKotlin.onSnackFailure(
                                til_user_name,
                                getString(R.string.error_already_taken),
                                this
                            )
                        }
                    } else {
                        // A non-zero status gives a generic try-again message instead of any text
                        // from the server.
                        pb_resend_sms.hide()
                        tv_sms_resend.visibility = View.VISIBLE
                        UtilityKotlin.onSnackFailure(
                            til_user_name,
                            getString(R.string.txt_error_please_try_again_later),
                            this
                        )
                    }
                } catch (e: Exception) {

                    e.printStackTrace()
                }

            },

            { error ->
                pb_resend_sms.hide()
                tv_sms_resend.visibility = View.VISIBLE
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                // Unlike the other error listeners, this one also needs a non-null error message,
                // and it shows nothing for a connection failure with no response body.
                if (error.message != null && error.networkResponse != null && error.networkResponse.data != null) {
                    // The body is decoded as UTF-8 and wrapped in a VolleyError, so its message is
                    // the raw body text. That text is then parsed as JSON and its error field is
                    // shown. A body that is not JSON only prints a stack trace.
                    val responseError = String(error.networkResponse.data, Charsets.UTF_8)
                    val errorMy = VolleyError(responseError)
                    try {
                        if (errorMy.message != null) {
                            val jsonError = JSONObject("${errorMy.message}")
                            UtilityKotlin.onSnackFailure(
                                til_user_name,
                                jsonError.optString("error"),
                                this
                            )
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            })

        // Timeout is 50000 ms, i.e. 50 s per attempt. The retry count here is only what the policy
        // reports. retry() never retries: on a 401 it shows the session-expired dialog, then it
        // throws the error so that the request ends in its error listener.
        mRequest.retryPolicy = object : RetryPolicy {
            override fun getCurrentTimeout(): Int {
                return 50000
            }

            override fun getCurrentRetryCount(): Int {
                return 50000
            }

            @Throws(VolleyError::class)
            override fun retry(error: VolleyError) {
                // A 401 opens the application's shared dialog with the sessionExpired key. Every
                // other status falls straight through to the rethrow.
                if (error.networkResponse.statusCode == 401) {
                    val mApplication = application as AppApplication
                    mApplication.showCommonDailog(
                        this@MobileVerificationActivity, getString(R.string.txt_session_expired),
                        getString(R.string.txt_please_login_again_for_continue), "sessionExpired"
                    )
                }
                throw error
            }
        }
        mRequestQueue.add(mRequest)


    }

    /**
     * Sign-up step 1, used only by the resend chain: it resubmits the user's details to obtain a
     * fresh token and then triggers the OTP send.
     */
    private fun callSignUpApi(userData: JSONObject) {
        val mApplication = application as AppApplication
        val url = "https://$mDomainName${mSession?.hostingPath}${Config.POST_SIGN_UP_API}"
        try {
            val jsonObject = JSONObject()
            jsonObject.put("email", userData.optString("email"))
            jsonObject.put("phone", userData.optString("phone"))
            jsonObject.put("name", userData.optString("name"))
            jsonObject.put("password", userData.optString("password"))
            // The stepNo value tells the shared sign-up endpoint which step the body is for: 1
            // here, and 2 in the OTP submission.
            jsonObject.put("stepNo", 1)

            // Referral data from a deep link is added only when the application holds a referring
            // uid.
            if (mApplication.sDeeplinkingReferUid!!.isNotEmpty()) {
                jsonObject.put("referredByUid", mApplication.sDeeplinkingReferUid)
                jsonObject.put("referredByLevelNo", mApplication.sDeeplinkingReferLevelNo)
            }
            val mRequest =
                JsonObjectRequest(Request.Method.POST,
                    url,
                    jsonObject,
                    { response ->
                        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                        try {
                            if (response.optInt("status") == 0) {
                                // The referral is cleared only after a successful step 1, so a
                                // failed attempt keeps it for the next try.
                                mApplication.sDeeplinkingReferUid = ""
                                mApplication.sDeeplinkingReferLevelNo = ""
                                val mJsonResult = response.optJSONObject("result")

                                if (mJsonResult != null) {
                                    // The OTP below is sent for the token from step 1, so OTP
                                    // verification uses that token from now on.
                                    val generatedToken = mJsonResult.optString("token")
                                    // Overwriting the field means a later Verify sends the OTP
                                    // with this new token rather than the one from the intent.
                                    token = generatedToken
                                    callSendSignUpOtpApi(generatedToken, jsonObject)
                                }
                            } else {
                                pb_resend_sms.hide()
                                tv_sms_resend.visibility = View.VISIBLE
                                // Only an exact, case-sensitive match on Invalid password is
                                // replaced by a list of the allowed special characters. Any other
                                // message is shown as the server sent it.
                                if (response.optString("message").equals("Invalid password")) {
                                    UtilityKotlin.showSnack(
                                        window.decorView.findViewById(
                                            android.R.id.content
                                        ), ContextCompat.getColor(this, R.color.errorColor),
                                        "Only these @ # * % _ . ! special characters were allowed.",
                                        ContextCompat.getColor(this, R.color.white),
                                        "OK", this
                                    )
                                } else {
                                    UtilityKotlin.showSnack(
                                        window.decorView.findViewById(
                                            android.R.id.content
                                        ), ContextCompat.getColor(this, R.color.errorColor),
                                        response.optString("message"),
                                        ContextCompat.getColor(this, R.color.white),
                                        "OK", this
                                    )
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    },
                    { error ->
                        pb_resend_sms.hide()
                        tv_sms_resend.visibility = View.VISIBLE
                        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                        // Server errors with a body show its error field. A connection failure
                        // with no response shows the no-internet message. Any other error only
                        // resets the resend controls.
                        if (error.networkResponse != null && error.networkResponse.data != null) {
                            val responseError = String(
                                error.networkResponse.data, Charsets.UTF_8
                            )
                            val errorMy = VolleyError(responseError)
                            try {
                                if (errorMy.message != null) {
                                    UtilityKotlin.showSnack(
                                        window.decorView.findViewById(
                                            android.R.id.content
                                        ), ContextCompat.getColor(this, R.color.errorColor),
                                        JSONObject("${errorMy.message}").optString("error"),
                                        ContextCompat.getColor(this, R.color.white),
                                        "OK", this
                                    )
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        } else if (error is NoConnectionError) {
                            UtilityKotlin.showSnack(
                                tv_sms_resend,
                                ContextCompat.getColor(this, R.color.errorColor),
                                getString(R.string.no_internet),
                                ContextCompat.getColor(this, R.color.white),
                                "OK", this
                            )
                        }
                    })
            // Same never-retrying policy as the availability check, with its own 401 dialog call.
            mRequest.retryPolicy = object : RetryPolicy {
                override fun getCurrentTimeout(): Int {
                    return 50000
                }

                override fun getCurrentRetryCount(): Int {
                    return 50000
                }

                @Throws(VolleyError::class)
                override fun retry(error: VolleyError) {
                    if (error.networkResponse.statusCode == 401) {
                        mApplication.showCommonDailog(
                            this@MobileVerificationActivity,
                            getString(R.string.txt_session_expired),
                            getString(R.string.txt_please_login_again_for_continue),
                            "sessionExpired"
                        )
                    }
                    throw error
                }
            }
            mRequestQueue.add(mRequest)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Last step of the resend chain. It asks the server to send an OTP for the given token, using
     * a body that holds only the token and step number, with no OTP.
     */
    private fun callSendSignUpOtpApi(generatedToken: String?, jsonObject: JSONObject) {
        val url =
            "https://$mDomainName${mSession?.hostingPath}${Config.POST_SIGN_UP_OTP_API}"
        try {
            val jsonObject = JSONObject()
            jsonObject.put("token", generatedToken)
            jsonObject.put("stepNo", 2)

            val mRequest =
                JsonObjectRequest(Request.Method.POST,
                    url,
                    jsonObject,
                    { response ->

                        pb_resend_sms.hide()
                        tv_sms_resend.visibility = View.VISIBLE
                        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

                        try {
                            // On success only a confirmation is shown. The user then enters the
                            // new code and taps Verify.
                            if (response.optInt("status") == 0) {
                                UtilityKotlin.onSnackSuccess(
                                    tv_sms_resend,
                                    "Otp sent!",
                                    this
                                )
                            } else {
                                pb_resend_sms.hide()
                                tv_sms_resend.visibility = View.VISIBLE
                                UtilityKotlin.showSnack(
                                    window.decorView.findViewById(
                                        android.R.id.content
                                    ), ContextCompat.getColor(this, R.color.errorColor),
                                    response.optString("message"),
                                    ContextCompat.getColor(this, R.color.white),
                                    "OK", this
                                )
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    },
                    { error ->

                        pb_resend_sms.hide()
                        tv_sms_resend.visibility = View.VISIBLE
                        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                        if (error.networkResponse != null && error.networkResponse.data != null) {
                            val responseError = String(
                                error.networkResponse.data, Charsets.UTF_8
                            )
                            val errorMy = VolleyError(responseError)
                            try {
                                if (errorMy.message != null) {
                                    UtilityKotlin.showSnack(
                                        window.decorView.findViewById(
                                            android.R.id.content
                                        ), ContextCompat.getColor(this, R.color.errorColor),
                                        JSONObject("${errorMy.message}").optString("error"),
                                        ContextCompat.getColor(this, R.color.white),
                                        "OK", this
                                    )
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        } else if (error is NoConnectionError) {
                            UtilityKotlin.showSnack(
                                tv_sms_resend,
                                ContextCompat.getColor(this, R.color.errorColor),
                                getString(R.string.no_internet),
                                ContextCompat.getColor(this, R.color.white),
                                "OK", this
                            )
                        }
                    })

            // Same never-retrying policy as the other requests.
            mRequest.retryPolicy = object : RetryPolicy {
                override fun getCurrentTimeout(): Int {
                    return 50000
                }

                override fun getCurrentRetryCount(): Int {
                    return 50000
                }

                @Throws(VolleyError::class)
                override fun retry(error: VolleyError) {
                    if (error.networkResponse.statusCode == 401) {
                        val mApplication = application as AppApplication
                        mApplication.showCommonDailog(
                            this@MobileVerificationActivity, getString(R.string.txt_session_expired),
                            getString(R.string.txt_please_login_again_for_continue), "sessionExpired"
                        )
                    }
                    throw error
                }
            }
            mRequestQueue.add(mRequest)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * tv_change_mobile and imageView3 both close the screen, while the verify button and the
     * resend link start requests.
     */
    private fun setListener() {
        btn_verify_sms.setOnClickListener(this)
        tv_sms_resend.setOnClickListener(this)
        tv_change_mobile.setOnClickListener(this)
        imageView3.setOnClickListener(this)
    }

    /**
     * Sign-up step 2, verifying the OTP against the token received in the intent, or after a resend
     * the token from step 1. The button text is cleared so the spinner shows in its place, and
     * touches are blocked until a response or error arrives.
     */
    private fun callSignUpApi(code: String) {

        pb_mobile.smoothToShow()
        btn_verify_sms.text = ""
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )

        val url = "https://$mDomainName${mSession!!.hostingPath}${Config.POST_SIGN_UP_API}"
        try {
            val jsonObject = JSONObject()
            // The token comes from the intent, or from the latest successful resend of step 1,
            // whichever was set last.
            jsonObject.put("token", token)
            jsonObject.put("otp", code)
            jsonObject.put("stepNo", 2)

            val mRequest =
                JsonObjectRequest(Request.Method.POST,
                    url,
                    jsonObject,
                    { response ->
                        pb_mobile.hide()
                        btn_verify_sms.text = getString(R.string.verify)
                        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

                        try {
                            // Status 0 with a result moves on. With status 0 but no result object,
                            // nothing further happens after the controls are reset.
                            if (response.optInt("status") == 0) {
                                val mJsonResult = response.optJSONObject("result")

                                if (mJsonResult != null) {
                                    // The next screen receives the whole result as text, plus a
                                    // token read from that result, which replaces the one used
                                    // here. This screen is not finished, so going back returns to
                                    // it.
                                    val intent =
                                        Intent(applicationContext, InitiateEmailVerification::class.java)
                                    intent.putExtra("logoPath", mLogoPath)
                                    intent.putExtra("result", mJsonResult.toString())
                                    intent.putExtra("pass", mPass)
                                    intent.putExtra("token", mJsonResult.optString("token"))
                                    intent.putExtra("domain_name", mDomainName)

                                    startActivity(intent)
                                }
                            } else {
                                // A non-zero status shows the server's message on a snackbar
                                // anchored to the content view.
                                UtilityKotlin.showSnack(
                                    window.decorView.findViewById(
                                        android.R.id.content
                                    ), ContextCompat.getColor(this, R.color.errorColor),
                                    response.optString("message"),
                                    ContextCompat.getColor(this, R.color.white),
                                    "OK", this
                                )
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    },
                    { error ->
                        pb_mobile.hide()
                        btn_verify_sms.text = getString(R.string.verify)
                        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                        // Same error handling as step 1: the body's error field when a body
                        // exists, or the no-internet snackbar for a NoConnectionError.
                        if (error.networkResponse != null && error.networkResponse.data != null) {
                            val responseError = String(
                                error.networkResponse.data, Charsets.UTF_8
                            )
                            val errorMy = VolleyError(responseError)
                            try {
                                if (errorMy.message != null) {
                                    UtilityKotlin.showSnack(
                                        window.decorView.findViewById(
                                            android.R.id.content
                                        ), ContextCompat.getColor(this, R.color.errorColor),
                                        JSONObject("${errorMy.message}").optString("error"),
                                        ContextCompat.getColor(this, R.color.white),
                                        "OK", this
                                    )
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        } else if (error is NoConnectionError) {
                            UtilityKotlin.showSnack(
                                tv_sms_resend,
                                ContextCompat.getColor(this, R.color.errorColor),
                                getString(R.string.no_internet),
                                ContextCompat.getColor(this, R.color.white),
                                "OK", this
                            )
                        }
                    })
            // Same never-retrying policy as the other requests.
            mRequest.retryPolicy = object : RetryPolicy {
                override fun getCurrentTimeout(): Int {
                    return 50000
                }

                override fun getCurrentRetryCount(): Int {
                    return 50000
                }

                @Throws(VolleyError::class)
                override fun retry(error: VolleyError) {
                    if (error.networkResponse.statusCode == 401) {
                        val mApplication = application as AppApplication
                        mApplication.showCommonDailog(
                            this@MobileVerificationActivity, getString(R.string.txt_session_expired),
                            getString(R.string.txt_please_login_again_for_continue), "sessionExpired"
                        )
                    }
                    throw error
                }
            }
            mRequestQueue.add(mRequest)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * The keyboard is hidden before super runs. The resets after it return the spinners, button
     * and touch flag to their idle state even if a request was in flight.
     */
    override fun onBackPressed() {
        UtilityKotlin.hideKeyboard(this, mobile_verify_parent)
        super.onBackPressed()
        pb_mobile.visibility = View.GONE
        pb_resend_sms.visibility = View.GONE
        btn_verify_sms.visibility = View.VISIBLE
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    override fun onDestroy() {
        // Stopping the queue's dispatchers means requests still waiting in it are not sent once
        // the screen is gone.
        mRequestQueue.stop()
        super.onDestroy()
    }

    /**
     * Checks the typed code before any request is made. Nothing here limits how many times a code
     * can be entered.
     */
    private fun validateOtpField() {
        UtilityKotlin.hideKeyboard(this, mobile_verify_parent)

        val pinEntry = editTextCode.getText().toString()
        val otp = pinEntry.trim()
        // The code must be at least six characters after trimming, and longer codes pass too. For
        // example, " 123456 " trims to 123456 and is sent, while 12345 shows the toast. The
        // emptiness check is already covered by the length test.
        if (!TextUtils.isEmpty(otp) && otp.length >= 6) {
            callSignUpApi(otp)
        } else {
            Toast.makeText(
                getApplicationContext(),
                "Please enter OTP",
                Toast.LENGTH_SHORT
            ).show()
        }


    }

    /**
     * Each id starts one action. A view id not listed, or a null view, does nothing.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.btn_verify_sms -> {
                validateOtpField()
            }

            R.id.tv_change_mobile, R.id.imageView3 -> finish()
            R.id.tv_sms_resend -> {
                // Resend always uses the user data from the intent, not anything typed on this
                // screen.
                callVerifyEmailAndPhoneApi(mUserData)
            }
        }
    }
}
