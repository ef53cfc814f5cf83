/*
 * Shows one public external-storage directory's file names as a simple list, read each time the
 * view is made; the shared files helper also feeds the HTTP server, so both see the same files in
 * the same order.
 */
package fragment

import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import java.io.File

/**
 * 列出外部存储中一个公共目录里的文件
 *
 * @param directory Environment.DIRECTORY_* 之一
 */
abstract class MediaFragment(private val directory: String) : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = ListView(requireContext()).apply {
        adapter = ArrayAdapter(
            requireContext(), android.R.layout.simple_list_item_1, files(directory).map { it.name }
        )
    }

    companion object {
        /** 视频、图片、音频的目录，顺序同标签页 */
        val DIRECTORIES = listOf(
            Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_MUSIC
        )

        /**
         * Keeps regular files only, sorted by name; when listFiles returns null, as for a missing
         * directory, the result is empty.
         */
        fun files(directory: String): List<File> =
            Environment.getExternalStoragePublicDirectory(directory).listFiles()
                ?.filter { it.isFile }?.sortedBy { it.name } ?: emptyList()
    }
}
