/*
 * Hosts the main screen: it inflates the layout, draws edge to edge under the system bars, and
 * ties MainViewModel flows to a save indicator and to a sliding pane driven by SlidingPaneHelper.
 * At startup it shows a privacy policy dialog unless it was accepted earlier, and then a two-step
 * tap-target tour whose finish or cancel is reported to the view model. Text passed in through the
 * process-text intent is saved with SpManager and pushed to ParamSettings on create and on every
 * restart. The dark mode setting and ParamSettings are observed from onCreate until onDestroy, and
 * keys are swallowed while a save runs.
 */
package cen.xiaoyuan.activity

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavController
import androidx.navigation.findNavController
import cen.xiaoyuan.Config
import cen.xiaoyuan.R
import cen.xiaoyuan.SpManager
import cen.xiaoyuan.databinding.ActivityMainBinding
import cen.xiaoyuan.doOnApplyWindowInsets
import cen.xiaoyuan.fadeToVisibilityUnsafe
import cen.xiaoyuan.preference.ParamSettings
import cen.xiaoyuan.preference.Settings
import cen.xiaoyuan.target.TapTarget
import cen.xiaoyuan.target.TapTargetSequence
import cen.xiaoyuan.viewmodel.MainViewModel
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@AndroidEntryPoint(AppCompatActivity::class)
class MainActivity : Hilt_MainActivity() {

    lateinit var binding: ActivityMainBinding
    lateinit var slidingPaneHelper: SlidingPaneHelper
    /**
     * Mirrors the latest saveIndicatorEvent value; while it is true, onKeyDown consumes every key.
     */
    var isRunning: Boolean = false
    private val viewModel: MainViewModel by viewModels()
    private lateinit var paramSettings: ParamSettings
    private var leave: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Needs binding to be set first, because the helper is built from it.
        slidingPaneHelper = SlidingPaneHelper(binding)

        paramSettings = ParamSettings(viewModel)

        // observeForever is not tied to the lifecycle, so onDestroy must remove it. The observer
        // field is declared further down, but property initializers run in the constructor, so it
        // is ready here.
        Settings.DARK_MODE.observeForever(observer)

        // Example for LTR with bars left 40, top 80, right 60, bottom 50: the root is padded
        // 40/80/0/50, and the insets passed on become 0/80/60/50. The end side goes to the
        // children, while top and bottom act as padding and are still passed on. In RTL the sides
        // swap.
        binding.activityRoot.doOnApplyWindowInsets { v, insets, _, _ ->

            val rtl = ViewCompat.getLayoutDirection(v) == View.LAYOUT_DIRECTION_RTL
            val systemBar = insets.getInsets(WindowInsetsCompat.Type.systemBars())

            val initialLeftPadding = if (rtl) 0 else systemBar.left
            val initialRightPadding = if (rtl) systemBar.right else 0

            v.updatePadding(
                left = initialLeftPadding,
                top = systemBar.top,
                right = initialRightPadding,
                bottom = systemBar.bottom
            )

            WindowInsetsCompat.Builder(insets)
                .setInsets(
                    WindowInsetsCompat.Type.systemBars(), Insets.of(
                        if (rtl) systemBar.left else 0,
                        systemBar.top,
                        if (rtl) 0 else systemBar.right,
                        systemBar.bottom
                    )
                )
                .build()
        }

        // Lets the window draw behind the system bars, so the listener above receives the real bar
        // sizes.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // These collectors run only while the activity is at least STARTED and start again on each
        // start.
        repeatWithViewLifecycle {
            launch {
                viewModel.saveIndicatorEvent.collect {
                    isRunning = it
                    binding.saveIndicator.isClickable = it
                    // The indicator can be clicked only while it is shown.
                    binding.saveIndicator.fadeToVisibilityUnsafe(it)
                }
            }
            launch {
                viewModel.slidingPaneStatus.collect {
                    // The emitted value is ignored; each emission toggles the pane.
                    slidingPaneHelper.slidingPaneStatusChange()
                }
            }
        }

        // The tour starts only after the privacy dialog is accepted or skipped.
        showPrivacyPolicy()
        processText()
        paramSettings.observeForever()
    }

    override fun onDestroy() {
        super.onDestroy()
        paramSettings.removeObserver()
        Settings.DARK_MODE.removeObserver(observer)
    }


    private val observer = Observer<Boolean> {
        setupDarkModePreference(it)
    }

    /**
     * True forces night mode; false follows the system and never forces light.
     */
    private fun setupDarkModePreference(autoDarkModeEnabled: Boolean) {
        if (autoDarkModeEnabled) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }
    }

    private fun topTarget() {
        // The default of true shows the tour on first run. Passing false tells the view model that
        // no tour was shown.
        if(!SpManager.getBoolean(Config.MAIN_TAP_TARGET,true)){
            viewModel.tapTargetFinished(false)
            return
        }
        TapTargetSequence(this)
            .targets(
                TapTarget.forView(
                    binding.content.navHost,
                    getString(R.string.tap_target_main_adjust)
                ).tintTarget(false),
                TapTarget.forView(binding.content.space, getString(R.string.tap_target_main_preview))
                    .tintTarget(false)
            )
            .listener(object : TapTargetSequence.Listener {
                override fun onSequenceFinish() {
                    SpManager.putBoolean(Config.MAIN_TAP_TARGET,false)
                    viewModel.tapTargetFinished(true)
                }

                override fun onSequenceStep(lastTarget: TapTarget, targetClicked: Boolean) {}

                // Cancelling reports completion but leaves the flag set, so the tour runs again on
                // the next launch.
                override fun onSequenceCanceled(lastTarget: TapTarget) {
                    viewModel.tapTargetFinished(true)
                }

            })
            .continueOnCancel(true)
            .start()

    }

    /**
     * fromUser shows the dialog even after the policy was accepted.
     */
    fun showPrivacyPolicy(fromUser: Boolean = false) {
        if (SpManager.getBoolean(Config.PRIVACY_POLICY_SHOW_KEY, Config.PRIVACY_POLICY_SHOW_VALUE) || fromUser) {
            val builder = MaterialAlertDialogBuilder(this)
            builder.setTitle(R.string.privacy_policy_title)
            builder.setMessage(
                getString(
                    R.string.privacy_policy_content,
                    getString(R.string.app_name),
                    getString(R.string.app_name)
                )
            )
            // Accepting clears the flag so later launches skip the dialog, then starts the tour.
            builder.setPositiveButton(R.string.privacy_policy_close) { _, _ ->
                leave = false
                SpManager.putBoolean(Config.PRIVACY_POLICY_SHOW_KEY, false)
                topTarget()
            }
            // Keeps the flag set so the dialog returns on the next launch, and closes the activity
            // without a tour.
            builder.setNeutralButton(R.string.privacy_policy_never) { _, _ ->
                SpManager.putBoolean(Config.PRIVACY_POLICY_SHOW_KEY, true)
                finish()
            }
            // An outside touch cannot dismiss the dialog. If it is cancelled another way, neither
            // button runs and no tour starts.
            builder.show().setCanceledOnTouchOutside(false)
        } else {
            topTarget()
        }
    }

    override fun onRestart() {
        super.onRestart()
        if (leave) {
            showPrivacyPolicy()
        }
        // processText removes the text from the launch intent, so a restart keeps the user's edits.
        processText()
    }

    private fun processText() {
        // EXTRA_PROCESS_TEXT exists only from API 23 (M).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val content = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)
            if (content != null) {
                SpManager.putString(Config.TEXT_KEY, content.toString())
                intent.removeExtra(Intent.EXTRA_PROCESS_TEXT)
                paramSettings.update()
            }
        }
    }

    /**
     * Looked up again on every access, so R.id.nav_host must be in the current layout.
     */
    private val navController: NavController
        get() = findNavController(R.id.nav_host)

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Maps the menu id to an OptionAction. Its action gets the nav controller and a callback
        // that calls slidingPaneHelper.option(). The superclass result is returned in every case.
        OptionAction.findOptionAction(item.itemId).run {
            action.invoke(navController) {
                slidingPaneHelper.option()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (!isRunning) {
            // On the text-adjust screen with the pane shown, back toggles the pane instead of being
            // passed on; other keys, such as volume, go on to the default handling.
            if (keyCode == KeyEvent.KEYCODE_BACK && navController.currentDestination?.id == R.id.nav_text_adjust && slidingPaneHelper.display()) {
                slidingPaneHelper.slidingPaneStatusChange()
                true
            } else {
                super.onKeyDown(keyCode, event)
            }
        } else {
            true
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Falls back to the default handling when the nav graph has nowhere to go up to.
        return navController.navigateUp() || super.onSupportNavigateUp()
    }

    private fun AppCompatActivity.repeatWithViewLifecycle(
        minState: Lifecycle.State = Lifecycle.State.STARTED,
        block: suspend CoroutineScope.() -> Unit
    ) {
        // Only CREATED, STARTED or RESUMED are accepted.
        require(minState != Lifecycle.State.INITIALIZED && minState != Lifecycle.State.DESTROYED) {
            "minState must be between INITIALIZED and DESTROYED"
        }
        // Launched in lifecycleScope, so the repeating block is cancelled when the activity is
        // destroyed.
        lifecycleScope.launch {
            lifecycle.repeatOnLifecycle(state = minState, block = block)
        }
    }

}
