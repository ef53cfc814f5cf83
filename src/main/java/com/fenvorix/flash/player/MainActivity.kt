/*
 * Acts as the home screen: onCreate sets up MMKV storage and the data-bound layout, then starts a
 * gate chain that runs privacy consent first, then the storage permission, and only then builds
 * the three media tabs and starts the server from ServerConfig. The privacy step is skipped once
 * the "isFirstRunning" flag in MMKV has been set to false, and permission is checked again on
 * every launch. The options menu opens a custom port dialog, the agreement and privacy pages in a
 * browser, a feedback email composer and an about dialog. The port dialog writes into
 * ServerConfig, which the server instance and the dialog's prefilled text both read.
 */
package com.fenvorix.flash.player

import adapter.MainPagerAdapter
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import com.mangshe.tvdown.R
import com.tencent.mmkv.MMKV
import databinding.ActivityMainBinding
import fragment.AudioFragment
import fragment.ImageFragment
import fragment.VideoFragment
import permissions.PermissionCallback
import permissions.PermissionManager
import permissions.PermissionNames
import server.ServerConfig

/**
 * 首页
 */
class MainActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before the gate chain starts; setupViewPager reads it, so nothing that
     * reaches setupViewPager may run before onCreate.
     */
    private lateinit var binding: ActivityMainBinding

    /**
     * 显示一个对话框来告知权限请求的详细信息
     *
     */
    private fun checkStoragePermission() {
        // If the permissions are already granted, the pages are built at once with no dialog;
        // otherwise the explanation dialog must be answered first.
        if (PermissionManager.check(this, PermissionNames.StoragePermissions.ALL)) {
            setupViewPager()
        } else {
            val permissionDialog: Dialog =
                AlertDialog.Builder(this).setTitle("权限提醒")
                    .setMessage("当前软件需要您提供存储权限才能继续操作，是否继续？")
                    .setPositiveButton("继续授权") { dialog, which ->
                        onStorageAllowClicked(
                            this@MainActivity, dialog, which
                        )
                    }.setNegativeButton("拒绝") { dialog, which ->
                        onStorageDenyClicked(
                            dialog, which
                        )
                    }.create()
            // Both calls are needed: together they stop the back key and outside taps from closing
            // the dialog, so the user has to press one of the two buttons.
            permissionDialog.setCancelable(false)
            permissionDialog.setCanceledOnTouchOutside(false)
            permissionDialog.show()
        }
    }

    /**
     * 当用户点击”要允许“访问存储权限时
     *
     * @param dialog
     * @param which
     */
    private fun onStorageAllowClicked(
        mainActivity: MainActivity,
        dialog: DialogInterface,
        which: Int
    ) {
        // The request runs asynchronously, and the pages are built only from onGranted inside the
        // callback, not right after this call returns.
        PermissionManager.request(mainActivity).permissions(PermissionNames.StoragePermissions.ALL)
            .callback(object : PermissionCallback {
                override fun onGranted(permissions: List<String>, all: Boolean) {
                    mainActivity.setupViewPager()
                }

                // When permission is denied, the user only sees a toast; the tabs are not built
                // and the server is not started in this session.
                override fun onDenied(permissions: List<String>, never: Boolean) {
                    super.onDenied(permissions, never)
                    Toast.makeText(
                        mainActivity, "权限获取失败！",
                        Toast.LENGTH_SHORT
                    ).show()

                }
            })
    }

    /**
     * 当用户点击”拒绝“存储权限访问时
     * @param dialog
     * @param which
     */
    private fun onStorageDenyClicked(
        dialog: DialogInterface,
        which: Int
    ) {
    }

    /**
     * 显示关于对话框
     *
     * @param context
     */
    private fun showAboutDialog(context: Context) {
        val inflater = context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The view is inflated with no parent because the AlertDialog supplies its own container
        // once setView is called; the lint warning is suppressed for that reason.
        @SuppressLint("InflateParams") val layout =
            inflater.inflate(R.layout.guanyu_dialog, null)

        val builder = AlertDialog.Builder(context)
        builder.setView(layout)
        builder.setNegativeButton("确定") { dialog, which ->
            onAboutOkClicked(
                dialog, which
            )
        }
        val alertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * 点击关于对话确定
     *
     * @param dialog
     * @param which
     */
    private fun onAboutOkClicked(
        dialog: DialogInterface,
        which: Int
    ) {

    }

    /**
     * 发送邮箱数据
     *
     * @param mainActivity
     * @param dialog
     * @param which
     */
    private fun sendFeedbackEmail(
        mainActivity: MainActivity,
        dialog: DialogInterface,
        which: Int
    ) {
        // ACTION_SENDTO with a mailto URI limits the chooser to email apps; if none is installed,
        // startActivity throws ActivityNotFoundException and a toast is shown.
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.parse("mailto:feedback@example.com")
        intent.putExtra(Intent.EXTRA_SUBJECT, "小下载问题反馈")
        intent.putExtra(Intent.EXTRA_TEXT, "小下载问题反馈")
        try {
            mainActivity.startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(mainActivity, "当前手机未安装邮箱", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 显示输入自定义的端口号的对话框
     *
     * @param context
     */
    private fun showCustomPortDialog(context: Context) {
        val inflater = context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        @SuppressLint("InflateParams") val layout =
            inflater.inflate(R.layout.my_dialog, null)

        val builder = AlertDialog.Builder(context)
        builder.setView(layout)
        builder.setTitle("自定义端口").setCancelable(false)

        val editText = layout
            .findViewById<EditText>(R.id.edit_text_id)
        // The field is prefilled with the current port, so pressing confirm without editing
        // applies the same port again.
        editText.setText(ServerConfig.port.toString())

        builder.setPositiveButton("确定") { dialog, which ->
            applyCustomPort(
                editText,
                this@MainActivity,
                dialog,
                which
            )
        }
        builder.setNegativeButton("取消") { dialog, which ->
            onCustomPortCancelClicked(
                dialog,
                which
            )
        }
        val alertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * 应用自定义的端口号
     *
     * @param editText
     * @param context
     * @param dialog
     * @param which
     */
    private fun applyCustomPort(
        editText: EditText,
        context: Context,
        dialog: DialogInterface,
        which: Int
    ) {
        // 非数字输入按超出范围处理
        val port = editText.text.toString().toIntOrNull() ?: -1
        // Non-numeric input was mapped to -1 above, so only 0 to 65535 passes. For example, "8080"
        // sets 8080 and "70000" or "abc" shows the toast.
        if (port in 0..<65536) {
            // The shared config value and the server instance are both updated, so the dialog
            // shows the new port the next time it opens.
            ServerConfig.port =
                port
            ServerConfig.server()
                .updatePort(port)
        } else {
            Toast.makeText(
                context, "请输入0-65535之间的数字",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * 取消自定义的端口号
     *
     * @param dialog
     * @param which
     */
    private fun onCustomPortCancelClicked(
        dialog: DialogInterface,
        which: Int
    ) {
    }

    /**
     * 设置视图页面
     */
    private fun setupViewPager() {
        // Fragments are added in this order: video, image, then audio.
        val pagerAdapter = MainPagerAdapter(this.supportFragmentManager)

        pagerAdapter.addFragment("视频", VideoFragment.newInstance())
        pagerAdapter.addFragment("图片", ImageFragment.newInstance())
        pagerAdapter.addFragment("音频", AudioFragment.newInstance())

        binding.viewPager.adapter = pagerAdapter
        // The adapter is set before the tabs are linked, so TabLayout can create its tabs from the
        // adapter's pages.
        binding.tabLayout.setupWithViewPager(binding.viewPager)
        // The server starts only on this path, which means the user has already agreed to the
        // privacy terms and granted storage permission.
        ServerConfig.server().start()
    }

    /**
     * 是第一次运行时，显示 服务协议及隐私政策
     *
     */
    private fun showPrivacyDialogIfFirstRun() {
        // The default of true treats a missing key as a first run; only onPrivacyAgreeClicked
        // writes false, so rejecting shows the dialog again on the next launch.
        val kv = MMKV.defaultMMKV()
        if (!kv.decodeBool("isFirstRunning", true)) {
            checkStoragePermission()
            return
        }

        @SuppressLint("InflateParams") val view = layoutInflater
            .inflate(R.layout.layout_dialog_text_view, null)
        val textView = view.findViewById<TextView>(R.id.text_view)

        //开启超文本的点击事件
        textView.movementMethod = LinkMovementMethod.getInstance()
        val clickableHtmlBuilder = SpannableStringBuilder()
        clickableHtmlBuilder.append("欢迎使用本APP。为了保护您的隐私信息与用户安全信息，请先认真仔细阅读我们的")
        var linkuri = "http://api.app-host.example/api/yhxy.html"
        // Kotlin evaluates arguments left to right, so the start index is the length before the
        // title is appended and the end index is the length after it. For example, a 40-character
        // builder gives the six-character title the span 40 to 46.
        clickableHtmlBuilder.setSpan(
            URLSpan(linkuri), clickableHtmlBuilder.length, clickableHtmlBuilder
                .append("《用户协议》").length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        clickableHtmlBuilder.append("和")
        linkuri = "http://api.app-host.example/api/ys.html"
        clickableHtmlBuilder.setSpan(
            URLSpan(linkuri), clickableHtmlBuilder.length, clickableHtmlBuilder
                .append("《隐私政策》").length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        clickableHtmlBuilder.append("的各项条款。如果您同意请点击同意开始接受我们的服务")
        // The builder is copied into an immutable SpannedString, which keeps both URL spans.
        textView.text = SpannedString(clickableHtmlBuilder)

        val privacyDialog = AlertDialog.Builder(this).setTitle("用户服务协议及隐私政策")
            .setView(view).setPositiveButton("同意") { dialog, which ->
                onPrivacyAgreeClicked(
                    this, dialog, which
                )
            }
            .setNegativeButton("拒绝") { dialog, which ->
                onPrivacyRejectClicked(
                    dialog, which
                )
            }.create()
        // As with the permission dialog, the user can only leave this dialog by pressing one of
        // its buttons.
        privacyDialog.setCancelable(false)
        privacyDialog.setCanceledOnTouchOutside(false)
        privacyDialog.show()
    }

    /**
     * 当用户单击“隐私协议同意”时
     * @param context
     * @param dialog
     * @param which
     */
    private fun onPrivacyAgreeClicked(
        context: Context,
        dialog: DialogInterface,
        which: Int
    ) {
        val kv = MMKV.defaultMMKV()
        // The flag is stored before the permission check, so consent is remembered even if
        // permission is later denied.
        kv.encode("isFirstRunning", false)
        checkStoragePermission()
    }

    /**
     * 拒绝隐私协议时
     *
     * @param dialog
     * @param which
     */
    private fun onPrivacyRejectClicked(
        dialog: DialogInterface,
        which: Int
    ) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before any MMKV.defaultMMKV call, including the one in
        // showPrivacyDialogIfFirstRun below.
        MMKV.initialize(this.applicationContext)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_main)
        setSupportActionBar(binding.toolbar)
        // This comes last, after binding is assigned, because the gate chain can end in
        // setupViewPager, which uses binding.
        showPrivacyDialogIfFirstRun()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        Log.e("---", "")
        // Returning true makes the inflated menu visible.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_settings1 -> {
                showCustomPortDialog(this)
                return true
            }

            R.id.action_settings2 -> {
                // Catching Exception also covers ActivityNotFoundException, which is thrown when
                // no app can handle the browsable VIEW intent.
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    intent.setData(Uri.parse("http://api.app-host.example/api/yhxy.html"))
                    startActivity(intent)
                } catch (ex: Exception) {
                    Toast.makeText(
                        this, "当前手机未安装浏览器",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                return true
            }

            R.id.action_settings3 -> {
                // This works the same way as the item above but opens the privacy policy page.
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    intent.setData(Uri.parse("http://api.app-host.example/api/ys.html"))
                    startActivity(intent)
                } catch (ex: Exception) {
                    Toast.makeText(
                        this, "当前手机未安装浏览器",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                return true
            }

            R.id.action_settings4 -> {
                // The dialog has only a send button and keeps the default cancel behaviour, so
                // back or an outside tap closes it.
                val alertDialog = AlertDialog.Builder(this).setTitle("意见反馈")
                    .setMessage("如遇到任何问题或有不懂的地方请及时联系我们")
                    .setPositiveButton("发送邮件") { dialog, which ->
                        sendFeedbackEmail(
                            this,
                            dialog, which
                        )
                    }.create()
                alertDialog.show()
                return true
            }

            R.id.action_settings5 -> {
                showAboutDialog(this)
                return true
            }

            else -> return true
        }
    }
}
