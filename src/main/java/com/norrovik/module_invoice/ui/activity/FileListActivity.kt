/*
 * Lists files of one type and, for PDFs, opens the chosen file for printing. onCreate reads the
 * type from the jumpType extra, then runs the storage permission check from the dispatcher file.
 * Only when permission is held does getStoragePermissions ask the presenter for the list, which
 * comes back through showData. A denied request finishes the screen, and a permanent denial sends
 * the user to the app's settings page, whose return re-runs the check.
 */
package com.norrovik.module_invoice.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norrovik.module_base.base.BaseMVPActivity
import com.norrovik.module_base.emums.FileTypeEnum
import com.norrovik.module_base.model.entity.FileInfo
import com.norrovik.module_base.ui.customize.MyProgressBar
import com.norrovik.module_invoice.R
import com.norrovik.module_invoice.presenter.FileListPresenter
import com.norrovik.module_invoice.ui.adapter.FileListAdapter
import com.norrovik.module_invoice.ui.view.IFileListView
import permissions.dispatcher.PermissionRequest

class FileListActivity : BaseMVPActivity<IFileListView, FileListPresenter>(), IFileListView {

    /**
     * onCreate overwrites this from jumpType with a PDF fallback, so this default is only seen before then.
     */
    private var extra_fileType: Int = FileTypeEnum.PDF.value
    /**
     * These lateinit views are assigned only in initView, so calling startLoading, stopLoading or
     * showData before that throws UninitializedPropertyAccessException.
     */
    private lateinit var toolbar: Toolbar
    private lateinit var progressBar: MyProgressBar
    private lateinit var rv_fileList: RecyclerView
    /**
     * Request code for the round trip to the settings page; onActivityResult matches on it to
     * re-run the permission check.
     */
    private val Permission_Storage = 898

    override fun createPresenter() {
        mPresenter = FileListPresenter()
    }

    override fun initView() {
        setContentView(R.layout.activity_file_list)
        toolbar = findViewById(R.id.toolbar)
        progressBar = findViewById(R.id.progressBar)
        rv_fileList = findViewById(R.id.rv_fileList)
        toolbar.setTitle("文件列表")
        toolbar.setNavigationOnClickListener { finish() }
    }

    override fun initData() {

    }

    override fun startLoading(isBg: Boolean) {
        progressBar.showLoading(isBg)
    }

    override fun stopLoading() {
        progressBar.hideLoading()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        extra_fileType = intent.getIntExtra("jumpType", FileTypeEnum.PDF.value)
        // The type must be read first, because the check can call getStoragePermissions, and so
        // getFileList, straight away when permission is already granted.
        getStoragePermissionsWithPermissionCheck()
    }

    fun showDenide() {
        Toast.makeText(this, "无法获取权限", Toast.LENGTH_SHORT).show()
        finish()
    }

    fun showRationaleForStorage(request: PermissionRequest) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage("获取文件需要使用存储权限")
        builder.setPositiveButton("确定") { dialog, which -> request.proceed() }
        builder.setNegativeButton("取消") { dialog, which -> request.cancel() }
        builder.show()
    }

    fun onStorageNeverAskAgain() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage("无法获取存储权限，请到设置中设置")
        builder.setPositiveButton("确定") { dialog, which ->
            val uri = Uri.parse("package:com.norrovik.module_invoice")
            // The result code is ignored on return: coming back by any means re-runs the check,
            // which may show this dialog again if the permission is still missing.
            startActivityForResult(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri), Permission_Storage)
        }
        builder.show()
    }

    fun getStoragePermissions() {
        mPresenter.getFileList(extra_fileType)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions : Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The two-argument call resolves to the dispatcher's extension, not to this override;
        // without it a grant never reaches getStoragePermissions.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            Permission_Storage -> {
                getStoragePermissionsWithPermissionCheck()
            }
        }
    }

    override fun showData(list: MutableList<FileInfo>) {
        val adapter = FileListAdapter(this, extra_fileType, list)
        // Clicks act only when the screen was opened for PDFs; for any other type they do nothing.
        adapter.setOnItemClickListener { adapter1, _, position ->
            if (extra_fileType == FileTypeEnum.PDF.value) {
                val intent = Intent(this, PDFInvoicePrintActivity::class.java)
                intent.putExtra("file_url", list[position].u)
                startActivity(intent)
            }
        }
        rv_fileList.layoutManager = LinearLayoutManager(this)
        rv_fileList.adapter = adapter
    }
}
