package com.example.in_app_flow.iaf

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.ColorUtils
import androidx.core.view.isVisible
import app.flow.host.FlowHost
import app.flow.host.router.DefaultIntentRouter
import app.flow.host.router.IntentRouter
import app.flow.settings.FlowSettings
import app.flow.web.ErrorHandler
import app.flow.web.ValueCodec
import app.zalneren.config.FlowResultHandler
import app.zalneren.config.ZalneRenConfig
import app.zalneren.storage.SecureStorage
import app.resources.FlowLayouts
import app.resources.LayoutIds

class ZalneRenActivity : AppCompatActivity(LayoutIds.playerLayoutId), FlowHost {

    private var zalneRenParams: ZalneRenConfig? = null

    override fun getRequestCode(): Int = FlowLayouts.REQUEST_CODE

    override fun getSettings(): ZalneRenConfig = zalneRenParams!!

    private lateinit var webFlowPresenter: IntentRouter

    private var flowDelegate: ValueCodec? = null
    override fun getCodec(): ValueCodec =
        flowDelegate ?: createFlowDelegate()

    private var flowProvider: ErrorHandler? = null
    override fun getErrorHandler(): ErrorHandler =
        flowProvider ?: createFlowProvider()

    private var titleView: TextView? = null
    private var actionButton: Button? = null
    private var headerView: View? = null

    fun createFlowDelegate(): ValueCodec =
        SecureStorage(this).also { flowDelegate = it }

    fun createFlowProvider(): ErrorHandler =
        FlowResultHandler().also { flowProvider = it }

    private fun buildButtonColors(params: ZalneRenConfig): ColorStateList {
        val colors = mapOf(
            intArrayOf(-android.R.attr.state_enabled) to ColorUtils.setAlphaComponent(params.duration.toInt(), 77),
            intArrayOf(android.R.attr.state_pressed) to params.interval.toInt(),
            intArrayOf(-android.R.attr.state_pressed, android.R.attr.state_selected) to params.duration.toInt(),
            intArrayOf() to params.timeout.toInt()
        )
        return ColorStateList(colors.keys.toTypedArray(), colors.values.toIntArray())
    }


    override fun openForgotUsername(username: String?) = finishWithResult(
        intent = Intent(),
        action = "prefield",
        flowType = "forgot_username",
        responseLogin = username,
        responsePassword = null
    )

    override fun openRegistration(username: String?, password: String?) = finishWithResult(
        intent = Intent(),
        action = "login",
        flowType = "registration",
        responseLogin = username,
        responsePassword = password
    )

    override fun openForgotPassword(username: String?, password: String?) = finishWithResult(
        intent = Intent(),
        action = "login",
        flowType = "forgot_password",
        responseLogin = username,
        responsePassword = password
    )

    private fun finishWithResult(
        intent: Intent,
        action: String,
        flowType: String,
        responseLogin: String?,
        responsePassword: String?
    ) {
        intent.putExtra("FLOW_TYPE", flowType)
        intent.putExtra("action", action)
        intent.putExtra("response login", responseLogin)
        intent.putExtra("response password", responsePassword)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onBackPressed() {
        webFlowPresenter.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        zalneRenParams = intent?.getSerializableExtra("IN_APP_FLOW_PARAMS") as? ZalneRenConfig

        webFlowPresenter = DefaultIntentRouter(this)
        headerView = findViewById(FlowLayouts.HEADER_VIEW)
        titleView = findViewById(FlowLayouts.TITLE_VIEW)
        actionButton = findViewById(FlowLayouts.ACTION_BUTTON)

        zalneRenParams?.takeIf { it.headerTextValue.isNotEmpty() || it.headerButtonValue.isNotEmpty() }?.let { params ->
            findViewById<View>(FlowLayouts.BACKGROUND_VIEW)?.setBackgroundColor(params.queryKeys.backgroundColor)
            headerView?.apply {
                isVisible = true
                setBackgroundColor(params.queryKeys.backgroundColor)
            }
            titleView?.apply {
                text = params.headerTextValue
                contentDescription = params.headerTextValue
                setTextColor(params.duration.toInt())
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                typeface = typeface
            }
            actionButton?.apply {
                text = params.headerButtonValue
                contentDescription = params.headerButtonValue
                isAllCaps = false
                typeface = typeface
                setBackgroundColor(Color.TRANSPARENT)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                setTextColor(buildButtonColors(params))
                setOnClickListener(FinishOnClickListener(params, this@ZalneRenActivity))
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        webFlowPresenter.reset()
        this.intent = intent
    }

    override fun onResume() {
        super.onResume()
        webFlowPresenter.route(resolveFlowIntent())
    }

    // Links with a non-web scheme carry the target URL in a query parameter.
    private fun resolveFlowIntent(): Intent {
        intent.data?.let { data ->
            if (listOf("https", "http").none { it == data.scheme })
                getIntent().data = Uri.parse(data.getQueryParameter(settings.zalneRenConfig.paramRedirectUri))
        }
        return getIntent()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        webFlowPresenter.reset()
        super.onSaveInstanceState(outState)
    }


    class FinishOnClickListener(
        config: ZalneRenConfig,
        private val activity: ZalneRenActivity
    ) : View.OnClickListener {

        override fun onClick(v: View) {
            activity.finish()
        }
    }

}
