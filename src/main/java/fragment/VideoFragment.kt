/*
 * Lists the files of the public movies directory in a tab.
 */
package fragment

import android.os.Environment

/**
 * 视频
 */
class VideoFragment : MediaFragment(Environment.DIRECTORY_MOVIES) {
    companion object {
        fun newInstance() = VideoFragment()
    }
}
