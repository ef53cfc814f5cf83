/*
 * Lists the files of the public pictures directory in a tab.
 */
package fragment

import android.os.Environment

/**
 * 图片
 */
class ImageFragment : MediaFragment(Environment.DIRECTORY_PICTURES) {
    companion object {
        fun newInstance() = ImageFragment()
    }
}
