/*
 * Looks up the toolbar, tab layout and pager once from a root view; construction fails if any of
 * these ids is missing.
 */
package databinding

import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.mangshe.tvdown.R

/**
 * activity_main 的绑定
 */
class ActivityMainBinding(val root: View) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val tabLayout: TabLayout = root.findViewById(R.id.tab_layout)
    val viewPager: ViewPager = root.findViewById(R.id.view_pager)
}
