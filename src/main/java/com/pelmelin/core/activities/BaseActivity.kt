/*
 * Hosts one fragment container and navigates between fragments by class. Each fragment is created
 * through its no-argument constructor, and each back-stack entry is tagged with a numbered name.
 * The Cancel and Finish classes act as commands that close the activity rather than being shown.
 * nextTo and goTo push forward, and backTo pops back toward an earlier entry. Navigation shares a
 * 500 ms guard that drops calls arriving too soon after an accepted one. Subclasses supply
 * language, which attachBaseContext and applyOverrideConfiguration use to force the resources'
 * locale.
 */
package com.pelmelin.core.activities

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.transition.TransitionInflater
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.pelmelin.core.R
import com.pelmelin.core.configuration.Language
import com.pelmelin.core.fragments.Cancel
import com.pelmelin.core.fragments.Finish
import com.pelmelin.core.utils.LogUtils

import java.util.Locale

abstract class BaseActivity : AppCompatActivity() {
    /**
     * Main-looper handler that clears the navigation guard after the delay.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Null leaves the device locale untouched, because setLocale then returns null.
     */
    protected abstract val language: Language?

    private var navigationBlocked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.readid_activity_base)
    }

    fun nextTo(fragmentClass: Class<out Fragment>?, arguments: Bundle?) {
        goTo(fragmentClass, false, arguments, null)
    }

    fun nextTo(fragmentClass: Class<out Fragment>?, arguments: Bundle?, transitionSharedElement: View) {
        goTo(fragmentClass, false, arguments, transitionSharedElement)
    }

    /**
     * Walks the back stack from the top and pops each entry inclusively until it meets a fragment
     * of fragmentClass that is not the first fragment in the manager's list. That entry stays on
     * top. With an empty back stack, the activity is cancelled instead.
     */
    fun backTo(fragmentClass: Class<out Fragment>?) {
        if (null == fragmentClass || this.isDestroyed || this.isFinishing) return
        if (fragmentClass == Cancel::class.java) {
            this.cancel()
            return
        } else if (fragmentClass == Finish::class.java) {
            this.setResult(RESULT_OK)
            this.finish(true)
            return
        }

        // Cancel and Finish are handled before the guard here, so they are never dropped; goTo
        // checks the guard first.
        if (isNavigationBlocked()) return

        if (supportFragmentManager.backStackEntryCount > 0) {
            // A matching fragment equal to this one does not stop the walk and is popped like the
            // others.
            val basicFragment: Fragment? = supportFragmentManager.fragments.firstOrNull()
            for (i in supportFragmentManager.backStackEntryCount - 1 downTo 0) {
                val name = supportFragmentManager.getBackStackEntryAt(i).name
                var ourFragment = supportFragmentManager.findFragmentByTag(name)
                if (ourFragment != null && ourFragment.javaClass == fragmentClass) {
                    if (ourFragment != basicFragment) {
                        return
                    }
                }
                // Entries whose fragment has already saved its state are left in place.
                if (ourFragment == null || !ourFragment.isStateSaved) {
                    supportFragmentManager.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                }
            }
        } else {
            cancel()
        }
    }

    /**
     * Finishes without the forward animation, then plays the reverse slide.
     */
    protected fun cancel() {
        LogUtils.i("BaseActivity", "Cancel")
        finish(false)
        overridePendingTransition(
            R.anim.readid_slide_in_left, R.anim.readid_slide_out_right
        )
    }

    /**
     * Routes the plain finish through finish(false), so an override of finish(Boolean) sees every
     * finish.
     */
    override fun finish() {
        finish(false)
    }

    protected open fun finish(overridePendingTransition: Boolean) {
        LogUtils.i("BaseActivity", "Finish")
        super.finish()
        if (overridePendingTransition) {
            overridePendingTransition(
                R.anim.readid_slide_in_right, R.anim.readid_slide_out_left
            )
        }
    }

    @Suppress("SameParameterValue")
    protected fun goTo(fragmentClass: Class<out Fragment>?, initial: Boolean, arguments: Bundle?) {
        goTo(fragmentClass, initial, arguments, null)
    }

    /**
     * With initial true, adds the fragment without a back-stack entry, tagged with its canonical
     * name. Otherwise it replaces the current fragment and pushes an entry whose name equals the
     * tag, so backTo can find the fragment by entry name. A shared element with a transition name
     * gets the move transition instead of the slide animations.
     */
    @Suppress("SameParameterValue")
    protected fun goTo(
        fragmentClass: Class<out Fragment>?,
        initial: Boolean,
        arguments: Bundle?,
        transitionSharedElement: View? = null
    ) {
        // isNavigationBlocked arms the guard as a side effect, so any call that reaches it starts
        // a new 500 ms window.
        if (fragmentClass == null || isNavigationBlocked() || isDestroyed || isFinishing) return

        if (fragmentClass == Cancel::class.java) {
            cancel()
            return
        } else if (fragmentClass == Finish::class.java) {
            setResult(RESULT_OK)
            finish(true)
            return
        }

        // A class that cannot be instantiated ends navigation silently after getFragment logs the
        // error.
        val fragment: Fragment = getFragment(fragmentClass, arguments) ?: return

        val transaction = supportFragmentManager.beginTransaction()

        if (initial) {
            // Initial fragment transaction in activity
            transaction.add(R.id.fragmentContainer, fragment, fragmentClass.canonicalName)
        } else {
            if (transitionSharedElement != null && transitionSharedElement.transitionName != null) {
                val transitionMove = TransitionInflater.from(this@BaseActivity).inflateTransition(
                    android.R.transition.move
                )
                fragment.sharedElementEnterTransition = transitionMove
                transaction.addSharedElement(
                    transitionSharedElement,
                    "transition_name_image"
                )
            } else {
                transaction.setCustomAnimations(
                    R.anim.readid_slide_in_right,
                    R.anim.readid_slide_out_left,
                    R.anim.readid_slide_in_left,
                    R.anim.readid_slide_out_right
                )
            }
            // Example: with entries com.x.Foo0 and com.x.Foo1 on the stack, the new entry is
            // com.x.Foo2.
            val nameEntry: String? = createNameForFragment(
                supportFragmentManager, fragmentClass
            )
            transaction.addToBackStack(nameEntry)
            transaction.replace(R.id.fragmentContainer, fragment, nameEntry)
        }

        transaction.setReorderingAllowed(true)
        // Commits even after the state has been saved, without throwing; such a transaction can be
        // lost when the state is restored.
        transaction.commitAllowingStateLoss()
    }

    /**
     * The first call returns false and blocks navigation for 500 ms. Example: calls at 0 ms and
     * 300 ms give false and then true, while a call at 600 ms gives false again.
     */
    fun isNavigationBlocked(): Boolean {
        if (navigationBlocked) {
            return true
        }
        navigationBlocked = true
        handler.postDelayed(navigationBlockerRunnable, 500L)
        return false
    }

    private val navigationBlockerRunnable =
        java.lang.Runnable { this@BaseActivity.navigationBlocked = false }

    private fun createNameForFragment(manager: FragmentManager, cls: Class<out Fragment>): String? {
        var number = 0
        val baseName = cls.canonicalName

        // Counts by prefix, so entries of any class whose canonical name begins with this one's
        // also raise the number.
        for (i in 0 until manager.backStackEntryCount) {
            val name = manager.getBackStackEntryAt(i).name

            if (name != null && baseName != null && name.startsWith(baseName)) {
                number++
            }
        }

        // Classes without a canonical name get a null entry name and tag.
        return if (baseName != null) (baseName + number) else null
    }

    private fun getFragment(cls: Class<out Fragment>?, args: Bundle?): Fragment? {
        if (cls == null) {
            return null
        }
        try {
            // Needs a public no-argument constructor; any exception is logged, and the method
            // returns null.
            val fragment = cls.getConstructor().newInstance()
            fragment.arguments = args
            return fragment
        } catch (e: Exception) {
            LogUtils.e("BaseActivity", "getFragment: " + e.message)
        }
        return null
    }

    /**
     * Wraps the base context in a configuration carrying the language's locale before the
     * activity's resources are built.
     */
    override fun attachBaseContext(context: Context) {
        val config = setLocale(context, null)
        var baseContext = context
        if (config != null) {
            baseContext = context.createConfigurationContext(config)
        }
        super.attachBaseContext(baseContext)
    }

    override fun applyOverrideConfiguration(overrideConfiguration: Configuration) {
        // On API 25 and below, the passed configuration is changed in place before super receives
        // it.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            // handle locale change for API 25 (Android 7.1) and below
            setLocale(baseContext, overrideConfiguration)
        }
        // call super with possibly modified configuration!
        super.applyOverrideConfiguration(overrideConfiguration)
    }

    /**
     * With no configuration given, sets the locale on the resources' own configuration object and
     * returns it. Otherwise it copies the device configuration into the given one and sets the
     * locale there.
     */
    private fun setLocale(context: Context?, configuration: Configuration?): Configuration? {
        val language = this.language
            ?: return null
        if (context == null) {
            return null
        }
        val resources = context.resources
            ?: return null
        val deviceConfig = resources.configuration ?: return null
        val locale = language.locale
        LogUtils.i(
            "BaseActivity",
            "Overriding user set language with " + locale.displayLanguage
        )
        // Changes the JVM-wide default locale too, not only this activity's resources.
        Locale.setDefault(locale)
        val updatedConfig: Configuration
        if (configuration == null) {
            updatedConfig = deviceConfig
        } else {
            updatedConfig = configuration
            updatedConfig.setTo(deviceConfig)
        }
        updatedConfig.setLocale(locale)
        return updatedConfig
    }
}
