/*
 * Runs a forced app update: when the config calls for one, it shows a dialog that can't be
 * dismissed, with a single button whose label also serves as the update state (start, downloading
 * percent, install, install failed). On Android 8.0+ a tap first checks the permission to install
 * from unknown sources. If it is missing, the version is parked in pendingVersion and only
 * resumeUpdate starts that download later. Downloads go through the AppUpdate DownloadManager,
 * whose listener moves the button through its states on the UI thread and records the finished APK
 * in apkPath and apkFile. Installing hands a FileProvider URI to the system installer. Dialogs and
 * views are held through weak references, so every use checks for null, and reset clears all
 * shared state.
 */
package com.torbedex.app.common.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView

import androidx.core.content.FileProvider

import com.azhon.appupdate.manager.DownloadManager
import com.torbedex.app.model.ConfigBean
import com.torbedex.app.utils.UpdateUtils
import com.sok.app.R

import java.io.File
import java.lang.ref.WeakReference

import timber.log.Timber

import com.azhon.appupdate.listener.OnDownloadListener

/**
 * Kotlin版本的App更新工具類
 * 單例模式，管理App自動更新流程，包括下載進度顯示、安裝權限處理
 */
object UpdateApp {

    // 對話框與視圖的弱引用
    private var dialogRef: WeakReference<AlertDialog>? = null
    /**
     * Kept so resumeUpdate can tell whether the permission dialog is still showing, and so
     * showPermissionDialog can close an older one before opening another.
     */
    private var permissionDialogRef: WeakReference<AlertDialog>? = null
    private var messageViewRef: WeakReference<TextView>? = null
    private var buttonRef: WeakReference<Button>? = null
    
    /**
     * Set only when a download is blocked on the install permission. It is cleared when
     * resumeUpdate finds the permission granted, or by reset.
     */
    private var pendingVersion: String? = null // 待執行的更新版本
    /**
     * Written by the download listener's done callback and kept after the dialog goes away.
     * resumeUpdate uses it to rebuild an install dialog while the file still exists.
     */
    private var apkPath: String? = null // 已下載的 APK 路徑
    private var apkFile: File? = null // 已下載的 APK 檔案物件
    
    /**
     * 初始化更新工具
     */
    fun init(context: Any) {
        Timber.d("UpdateApp 初始化完成")
    }
    
    /**
     * 檢查版本並顯示更新對話框
     * @param activity 當前 Activity
     * @param data ConfigBean 資料
     * @return true 表示已顯示更新對話框
     */
    fun checkAndShowUpdate(activity: Activity, data: ConfigBean?): Boolean {
        // Null data, or a negative answer from UpdateUtils.isNeedUpdateApp, returns false without
        // showing anything.
        if (data != null && UpdateUtils.isNeedUpdateApp(data)) {
            // When data.version.android is null or empty, showForceUpdateDialog shows nothing, but
            // this method still returns true.
            showForceUpdateDialog(activity, data.version.android)
            return true
        }
        return false
    }
    
    /**
     * 顯示強制更新對話框
     */
    private fun showForceUpdateDialog(activity: Activity, version: String?) {
        if (version.isNullOrEmpty()) {
            return
        }
        
        // 檢查是否已經顯示過對話框
        val existingDialog = dialogRef?.get()
        // A repeated call while the dialog is showing returns early, so the current dialog keeps
        // its button state, such as a download in progress.
        if (existingDialog != null && existingDialog.isShowing) {
            return
        }
        
        // 使用自定義佈局
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_force_update, null)
        
        // Both ids must exist in dialog_force_update, because the views are used without null
        // checks below.
        val tvMessage = dialogView.findViewById<TextView>(R.id.tvMessage)
        val btnAction = dialogView.findViewById<Button>(R.id.btnAction)
        
        // 保存引用
        messageViewRef = WeakReference(tvMessage)
        // Replacing the reference points every later listener callback and click at this dialog's
        // button.
        buttonRef = WeakReference(btnAction)
        
        // 設置訊息文字
        val message = activity.getString(R.string.update_message).format(version)
        // update_message is used as a format string, with the version filling its placeholder.
        tvMessage.text = message
        
        // 初始按鈕文字
        btnAction.text = activity.getString(R.string.update_button)
        
        // 創建對話框
        val dialog = AlertDialog.Builder(activity)
            .setView(dialogView)
            .setCancelable(false)
            .create()
        
        // With setCancelable(false) and no dismiss in the click paths, the dialog stays up until
        // reset or showInstallReadyDialog closes it.
        dialogRef = WeakReference(dialog)
        
        // 設置按鈕點擊事件 - 每次點擊都查詢當前按鈕文字來決定行為
        btnAction.setOnClickListener { v ->
            onActionClicked(activity, version)
        }
        
        // styleDialog runs after show(), so the width and transparent background are applied to
        // the window that is actually displayed.
        dialog.show()
        
        // 設置對話框寬度
        styleDialog(activity, dialog)
    }
    
    /**
     * 處理按鈕點擊事件
     * 根據按鈕當前文字決定執行什麼動作
     */
    private fun onActionClicked(activity: Activity, version: String?) {
        // If the button has been collected or its label is null, the click does nothing.
        val button = buttonRef?.get() ?: return
        val buttonText = button.text?.toString() ?: return
        
        // The button label doubles as the dialog's state, so editing any of these strings changes
        // behavior. Branches are tested in order: the exact matches come before the substring
        // match. After a failed install the same tap tries the install again. A label that matches
        // none of them, such as the download failure text, makes the click do nothing.
        when {
            // 初始狀態 - 開始下載
            buttonText == activity.getString(R.string.update_button) -> {
                // The version and activity are checked again inside before any permission check or
                // download.
                checkPermissionAndDownload(version, activity)
            }
            
            // 下載完成 - 安裝 APK
            buttonText == activity.getString(R.string.update_install)
                    || buttonText == activity.getString(R.string.update_install_failed) -> {
                // If no download has finished, apkFile is null and the tap does nothing.
                apkFile?.let { file ->
                    installApk(activity, file)
                }
            }
            
            // 下載中 - 禁用，不做任何動作
            buttonText.contains(activity.getString(R.string.download)) -> {
                // The button is disabled from the start callback onward, so this branch matters
                // only if a click still arrives with a progress label.
                Timber.d("下載中，按鈕禁用")
            }
        }
    }
    
    /**
     * 設置對話框樣式
     */
    private fun styleDialog(activity: Activity, dialog: AlertDialog) {
        val window = dialog.window
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent)
            // For example, a display 1080 px wide gives (1080 * 0.85).toInt() = 918 px, and the
            // height wraps the content.
            val width = (activity.resources.displayMetrics.widthPixels * 0.85).toInt() // 85% 螢幕寬度
            window.setLayout(width, android.view.WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }
    
    /**
     * 檢查權限並開始下載
     * 在下載前檢查 REQUEST_INSTALL_PACKAGES 權限（僅 Android 8.0+）
     */
    private fun checkPermissionAndDownload(version: String?, activity: Activity?) {
        if (version.isNullOrEmpty() || activity == null) {
            return
        }
        
        // Android 8.0+ 需要檢查安裝權限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // canRequestPackageInstalls exists only from API 26, hence the guard. Below that, the
            // download starts at once.
            val canInstall = activity.packageManager.canRequestPackageInstalls()
            
            if (!canInstall) {
                Timber.d("沒有安裝權限，顯示授權對話框")
                // 保存待執行的版本，以便後續使用
                pendingVersion = version
                // 顯示權限授權對話框
                showPermissionDialog(activity)
                // The button keeps the update_button label, so another tap runs this check again
                // and reopens the permission dialog.
                return // 關鍵：不要繼續下載
            }
        }
        
        // 有權限時才開始下載
        startDownload(version, activity)
    }
    
    /**
     * 顯示權限授權對話框
     */
    private fun showPermissionDialog(activity: Activity) {
        // 關閉舊的權限對話框（如果存在）
        permissionDialogRef?.get()?.dismiss()
        
        // Tapping the positive button closes this dialog, as AlertDialog buttons do, and opens
        // Settings. Only resumeUpdate continues the flow after the user comes back.
        val dialog = AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.update_install_permission_title))
            .setMessage(activity.getString(R.string.update_install_permission_message))
            .setPositiveButton(activity.getString(R.string.update_goto_settings)) { _, _ ->
                // 跳轉到設置頁面
                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                // The package: URI opens the unknown-sources setting for this app only.
                intent.data = Uri.parse("package:${activity.packageName}")
                activity.startActivity(intent)
            }
            .setCancelable(false)
            .create()
        
        permissionDialogRef = WeakReference(dialog)
        dialog.show()
    }
    
    /**
     * 開始下載 APK
     */
    private fun startDownload(version: String, activity: Activity) {
        // 構建 APK 下載 URL
        val apkUrl = "https://downloads.example/apk/SOK_v${version}_release.apk"
        
        // The version string goes unchanged into both the URL and the file name, so it has to be
        // valid in a URL path and a file name.
        Timber.d("開始下載: $apkUrl")
        
        // 配置下載參數
        val manager = DownloadManager.Builder(activity)
        manager.apkUrl(apkUrl)
        manager.apkName("SOK_v${version}_release.apk")
        manager.smallIcon(R.mipmap.ic_launcher)
        manager.apkVersionName(version)
        manager.apkDescription("正在下載更新...")
        manager.showNotification(true)
        manager.dialogImage(R.mipmap.ic_launcher)
        manager.forcedUpgrade(true)
        // With jumpInstallPage(false), installing in this class happens only through installApk
        // from a button tap.
        manager.jumpInstallPage(false)
        manager.enableLog(true)
        
        // 設置下載監聽
        manager.onDownloadListener(createDownloadListener(activity))
        
        // 開始下載
        manager.build().download()
    }
    
    /**
     * 建立下載監聽，依下載狀態更新按鈕
     */
    private fun createDownloadListener(activity: Activity): OnDownloadListener {
        // The callbacks may arrive off the main thread, so each view change is posted with
        // runOnUiThread.
        return object : OnDownloadListener {
            override fun start() {
                Timber.d("AppUpdate: 開始下載")
                // 更新按鈕 UI 為初始進度
                activity.runOnUiThread {
                    // Shows 0% and disables the button so that taps during the download are
                    // ignored.
                    showDownloadStarted(activity)
                }
            }
            
            override fun error(e: Throwable) {
                Timber.e(e, "AppUpdate: 下載錯誤")
                activity.runOnUiThread {
                    // After a download fails, the button shows update_download_failed and stays
                    // disabled until showDownloadFailed resets it.
                    showDownloadFailed(activity)
                }
            }
            
            // 下載完成
            override fun done(apk: File) {
                Timber.d("AppUpdate: 下載完成, 檔案: ${apk.absolutePath}, 大小: ${apk.length()}")
                
                // 保存 APK 路徑與檔案
                apkPath = apk.absolutePath
                // Stored in the singleton, so the install branch of onActionClicked and
                // resumeUpdate can reach the file after this callback ends.
                apkFile = apk
                
                // 更新按鈕 UI 為安裝狀態
                activity.runOnUiThread {
                    // Re-enables the button with the install label, which routes the next tap to
                    // installApk.
                    setButtonInstall(activity)
                }
            }
            
            override fun cancel() {
                Timber.d("AppUpdate: 下載取消")
                activity.runOnUiThread {
                    // 重置按鈕為初始狀態
                    setButtonIdle(activity)
                }
            }
            
            // 更新下載進度
            override fun downloading(max: Int, progress: Int) {
                activity.runOnUiThread {
                    // Each progress callback posts one runnable, so the label updates as often as
                    // the library reports.
                    showProgress(max, progress, activity)
                }
            }
        }
    }
    
    /**
     * 更新按鈕顯示為下載進度
     */
    private fun showProgress(max: Int, progress: Int, activity: Activity) {
        if (max > 0) {
            // Integer percent: with 37 of 200, this gives 3700 / 200 = 18. Long arithmetic keeps
            // byte counts over 21 MB from overflowing. When max is 0 or less, the label is left
            // unchanged instead of dividing by zero.
            val percentage = (progress * 100L / max).toInt()
            // If the dialog's button has been collected, the progress is dropped without error.
            val btn = buttonRef?.get() ?: return
            val progressText = activity.getString(R.string.update_downloading).format(percentage)
            btn.text = progressText
        }
    }
    
    /**
     * 重置按鈕為初始狀態
     */
    private fun setButtonIdle(activity: Activity) {
        val btn = buttonRef?.get() ?: return
        btn.text = activity.getString(R.string.update_button)
        // Resetting the label to update_button makes the next tap start the permission check and
        // download again.
        btn.isEnabled = true
    }
    
    /**
     * 更新按鈕為安裝狀態
     */
    private fun setButtonInstall(activity: Activity) {
        val btn = buttonRef?.get() ?: return
        btn.text = activity.getString(R.string.update_install)
        btn.isEnabled = true
    }
    
    /**
     * 下載開始時更新按鈕
     */
    private fun showDownloadStarted(activity: Activity) {
        val btn = buttonRef?.get() ?: return
        val progressText = activity.getString(R.string.update_downloading).format(0)
        btn.text = progressText
        // Disabling the button here is the only thing that keeps further clicks out while
        // downloading.
        btn.isEnabled = false
    }
    
    /**
     * 下載失敗時更新按鈕
     */
    private fun showDownloadFailed(activity: Activity) {
        val btn = buttonRef?.get() ?: return
        // This label matches none of the branches in onActionClicked, and the button stays
        // disabled.
        btn.text = activity.getString(R.string.update_download_failed)
        // 延遲後恢復為初始狀態，讓使用者可以重試
        btn.postDelayed({
            // After 2000 ms the button goes back to the start label and is enabled again, so the
            // user can retry.
            setButtonIdle(activity)
        }, 2000)
    }
    
    /**
     * 安裝 APK
     */
    private fun installApk(activity: Activity, apkFile: File) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            // The read grant lets the installer open the content URI without access to the app's
            // private files.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            
            // The authority must match a provider declared as packageName + ".fileProvider". A
            // mismatch throws, and the catch below handles it.
            val uri: Uri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.fileProvider",
                apkFile
            )
            
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
            // FLAG_ACTIVITY_NEW_TASK starts the installer in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
            Timber.d("跳轉到系統安裝頁面")
        } catch (e: Exception) {
            Timber.e(e, "安裝 APK 失敗")
            activity.runOnUiThread {
                showInstallFailed(activity)
            }
        }
    }
    
    /**
     * 安裝失敗時顯示錯誤訊息
     */
    private fun showInstallFailed(activity: Activity) {
        val installBtn = buttonRef?.get() ?: return
        installBtn.text = activity.getString(R.string.update_install_failed)
        installBtn.isEnabled = true
    }
    
    /**
     * 顯示安裝就緒對話框
     * 當 APK 已下載但更新對話框未顯示時，
     * 重新顯示含有安裝按鈕的對話框
     */
    private fun showInstallReadyDialog(activity: Activity, apkFile: File) {
        // 關閉舊的強制更新對話框（如果存在）
        dialogRef?.get()?.dismiss()
        
        // 使用自定義佈局（與強制更新對話框樣式相同）
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_force_update, null)
        
        // This layout also needs a tvTitle view, which showForceUpdateDialog never touches.
        val tvTitle = dialogView.findViewById<TextView>(R.id.tvTitle)
        val tvMessage = dialogView.findViewById<TextView>(R.id.tvMessage)
        val btnAction = dialogView.findViewById<Button>(R.id.btnAction)
        
        // 保存引用
        messageViewRef = WeakReference(tvMessage)
        buttonRef = WeakReference(btnAction)
        
        // 設置標題和訊息
        tvTitle.text = activity.getString(R.string.update_ready_title)
        tvMessage.text = activity.getString(R.string.update_ready_message)
        
        // 設置按鈕文字
        btnAction.text = activity.getString(R.string.update_install)
        // The button is enabled explicitly because no download callback will run for this dialog.
        btnAction.isEnabled = true
        
        // 創建對話框
        val dialog = AlertDialog.Builder(activity)
            .setView(dialogView)
            .setCancelable(false)
            .create()
        
        // From here on, the weak references point at this dialog, so later listener callbacks
        // update its button.
        dialogRef = WeakReference(dialog)
        
        // 設置按鈕點擊事件 - 安裝 APK
        btnAction.setOnClickListener { v ->
            installApk(activity, apkFile)
        }
        
        // Unlike the main dialog, this button installs the captured file directly, without reading
        // its label.
        dialog.show()
        
        // 設置對話框樣式
        styleDialog(activity, dialog)
    }
    
    /**
     * 重置狀態
     */
    fun reset() {
        // 關閉對話框
        dialogRef?.get()?.dismiss()
        // Because reset also clears apkPath and pendingVersion, a later resumeUpdate shows nothing
        // and starts nothing.
        permissionDialogRef?.get()?.dismiss()
        
        // 清理引用
        dialogRef = null
        permissionDialogRef = null
        messageViewRef = null
        buttonRef = null
        pendingVersion = null
        apkPath = null
        apkFile = null
    }
    
    /**
     * 檢查用戶是否已授予安裝權限並繼續待執行的下載，
     * 並在有已下載的 APK 時重新顯示安裝對話框
     */
    fun resumeUpdate(activity: Activity) {
        // 檢查待執行的下載是否需要開始
        pendingVersion?.let { version: String ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Below API 26 pendingVersion is never set, so this branch does nothing there.
                val canInstall = activity.packageManager.canRequestPackageInstalls()
                if (canInstall) {
                    Timber.d("用戶已授權安裝權限，開始下載")
                    // 關閉權限對話框
                    permissionDialogRef?.get()?.dismiss()
                    // 清除待執行標記
                    pendingVersion = null
                    // 開始下載
                    startDownload(version, activity)
                } else {
                    Timber.d("用戶尚未授權，繼續顯示對話框")
                    // 檢查權限對話框是否還顯示著
                    val permissionDialog = permissionDialogRef?.get()
                    // Tapping the positive button closes the permission dialog, so a user who
                    // comes back without granting sees it again.
                    if (permissionDialog == null || !permissionDialog.isShowing) {
                        // 如果對話框被關閉了，重新顯示
                        showPermissionDialog(activity)
                    }
                }
            }
        }
        
        // 檢查是否有已下載的 APK 需要顯示安裝選項
        apkPath?.let { path ->
            // 如果強制更新對話框已經顯示，則不需要額外顯示
            val existingDialog = dialogRef?.get()
            // This return leaves resumeUpdate entirely, because let is inline, and the main dialog
            // keeps its current button state.
            if (existingDialog != null && existingDialog.isShowing) {
                return
            }
            
            // 檢查檔案是否存在
            val file = File(path)
            // If the file has been deleted, nothing is shown and apkPath stays set, so the check
            // runs again on the next call.
            if (file.exists()) {
                Timber.d("檢測到已下載的 APK，重新顯示更新對話框")
                // 保存 APK 檔案物件以便後續安裝
                this.apkFile = file
                // Also updates apkFile, so the install branch of onActionClicked can use this file
                // later.
                showInstallReadyDialog(activity, file)
            }
        }
    }
}
