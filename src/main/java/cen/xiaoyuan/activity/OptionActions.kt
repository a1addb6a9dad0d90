/*
 * Defines the actions behind OptionAction. Apart from noAction, each passes a fixed destination id
 * to navigationTo, which always runs the given block and navigates to that id unless it is already
 * the current destination. Every navigation uses one shared set of single-top options and enter
 * and exit animations.
 */
package cen.xiaoyuan.activity

import androidx.navigation.NavController
import androidx.navigation.NavOptions
import cen.xiaoyuan.R

val noAction: (NavController, () -> Unit) -> Unit = { _, _ -> }

val selectFontAction: (NavController, () -> Unit) -> Unit = { navController, block ->
    navigationTo(navController, R.id.nav_font, block)
}

val articleAction: (NavController, () -> Unit) -> Unit = { navController, block ->
    navigationTo(navController, R.id.nav_article, block)
}

val aboutAction: (NavController, () -> Unit) -> Unit = { navController, block ->
    navigationTo(navController, R.id.nav_about, block)
}

val editAction: (NavController, () -> Unit) -> Unit = { navController, block ->
    navigationTo(navController, R.id.nav_text_content, block)
}

/**
 * Single-top keeps a second navigate call to the same destination from stacking another copy of
 * it.
 */
private val navOptions =
    NavOptions.Builder()
        .setLaunchSingleTop(true)
        .setEnterAnim(R.anim.enter_in)
        .setPopEnterAnim(R.anim.enter_out)
        .setExitAnim(R.anim.exit_in)
        .setPopExitAnim(R.anim.exit_out).build()

fun navigationTo(navController: NavController, id: Int, block: () -> Unit) {
    if (navController.currentDestination?.id == id) { //如果当前显示的是 id
        block()
    } else if (navController.currentDestination?.id != R.id.nav_text_adjust) { //不是 定制阅读UI
        // Going up first makes the target take the place of the current screen; block runs between
        // that step and the navigate call.
        navController.navigateUp()
        block()
        navController.navigate(id, null, navOptions)
    }
    else{
        block()
        navController.navigate(id, null, navOptions)
    }
}
