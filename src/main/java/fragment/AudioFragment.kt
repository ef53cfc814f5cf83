/*
 * Lists the files of the public music directory in a tab.
 */
package fragment

import android.os.Environment

/**
 * 音频
 */
class AudioFragment : MediaFragment(Environment.DIRECTORY_MUSIC) {
    companion object {
        fun newInstance() = AudioFragment()
    }
}
