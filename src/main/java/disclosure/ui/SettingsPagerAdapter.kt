/*
 * Supplies a view pager with two fixed pages, the purposes list screen then the vendors list
 * screen, built once per adapter and returned by position, with only the shown page resumed.
 */
package disclosure.ui

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.liveramp.mobilesdk.ui.fragment.PurposesListScreen
import com.liveramp.mobilesdk.ui.fragment.VendorsListScreen

internal class SettingsPagerAdapter(
        fragmentManager: FragmentManager
) : FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private var fragments = listOf(PurposesListScreen(), VendorsListScreen())

    override fun getCount(): Int = fragments.size

    override fun getItem(
            position: Int
    ): Fragment = fragments[position]
}
