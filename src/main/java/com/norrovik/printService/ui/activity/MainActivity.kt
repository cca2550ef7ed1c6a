/*
 * Launch screen that asks for agreement consent on first run, then gates startup on permissions
 * and GPS before starting SearchFileService and, two seconds later, HomeActivity. onCreate enters
 * getLocationPermissionsWithPermissionCheck, which either calls getLocationPermissions directly or
 * goes through the rationale, denial and never-ask-again callbacks. Settings screens opened along
 * the way return via onActivityResult, whose request code picks what to re-check.
 */
package com.norrovik.printService.ui.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.alibaba.android.arouter.launcher.ARouter
import com.norrovik.module_base.service.SearchFileService
import com.norrovik.module_base.utils.SharedPrefsUtil
import com.norrovik.printService.R

import permissions.dispatcher.PermissionRequest

class MainActivity : AppCompatActivity() {
    /**
     * Request codes for onActivityResult: ACTION_LOCATION marks a return from location settings,
     * Permission_LOCATION a return from app details.
     */
    private val ACTION_LOCATION = 0x381
    private val Permission_LOCATION = 0x382

    /**
     * Fires onFinish once after 2000 ms, since the ticks do nothing; onFinish opens HomeActivity
     * and closes this screen. It is started only when GPS is on, and onDestroy cancels it so a
     * pending finish cannot launch HomeActivity afterwards.
     */
    private var countDownTimer: CountDownTimer? = object : CountDownTimer(2000, 1000) {
        override fun onFinish() {
            startActivity(Intent(this@MainActivity, HomeActivity::class.java))
            this@MainActivity.finish()
        }

        override fun onTick(millisUntilFinished: Long) {

        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Defaults to true when nothing is stored, so a fresh install shows the consent dialog.
        val isFirst = SharedPrefsUtil.getValue(applicationContext, "isFirst", true)
        if(isFirst){
            val string = SpannableString("你可阅读《用户协议》和《隐私政策》了解详细信息。如你同意，请点击\"同意\"开始接受我们的服务")
            // Span 4..10 is end-exclusive, covering characters 4 to 9, the first bracketed title;
            // tapping it routes to the protocol screen with string_yhxy and type 2.
            string.setSpan(object : ClickableSpan(){
                override fun onClick(widget: View) {
                    ARouter.getInstance().build("/settings/protocol").withString("content",this@MainActivity.resources.getString(R.string.string_yhxy)).withInt("type",2).navigation()
                }

            },4,10,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            // Span 11..17 covers characters 11 to 16, the second title, and opens the same route
            // with string_yszc and type 1.
            string.setSpan(object : ClickableSpan(){
                override fun onClick(widget: View) {
                    ARouter.getInstance().build("/settings/protocol").withString("content",this@MainActivity.resources.getString(R.string.string_yszc)).withInt("type",1).navigation()
                }

            },11,17,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            val view = LayoutInflater.from(this).inflate(R.layout.dialog_11,null)
            val content = view.findViewById<TextView>(R.id.tv_content)
            // Needed for taps on the ClickableSpans to be delivered.
            content.movementMethod = LinkMovementMethod.getInstance()
            content.setText(string)
            val builder = AlertDialog.Builder(this).setView(view)
            builder.setTitle("用户协议和隐私政策")
            // Not cancelable, so only the two buttons can close the dialog.
            builder.setCancelable(false)
            builder.setPositiveButton("同意",object : DialogInterface.OnClickListener{
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    // Saved before the permission flow, so the dialog is skipped next launch even
                    // if that flow finishes the activity; declining saves nothing.
                    SharedPrefsUtil.putValue(this@MainActivity.applicationContext, "isFirst", false)

                    getLocationPermissionsWithPermissionCheck()

                }
            })

            builder.setNegativeButton("暂不使用",object : DialogInterface.OnClickListener{
                override fun onClick(dialog: DialogInterface, which: Int) {
                    finish()
                }
            })

            builder.show()
        }else{
            getLocationPermissionsWithPermissionCheck()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        countDownTimer?.cancel()
        countDownTimer = null
    }


    @SuppressLint("MissingPermission")
    fun getLocationPermissions() {
        //需要定位权限
        if (isGpsOpen()) {  //gps是否打开
            // Reached only with permissions granted and GPS on; the timer started here gives the
            // service two seconds before HomeActivity opens.
            val intent = Intent(this, SearchFileService::class.java)
            startService(intent)
            countDownTimer?.start()
        } else {
            val builder = AlertDialog.Builder(this)
            builder.setMessage("搜索蓝牙必须打开GPS")
            builder.setPositiveButton("确定", object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface?, i: Int) {
                    val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    // The result comes back to onActivityResult, which calls
                    // getLocationPermissions again, so this dialog repeats until GPS is on or the
                    // user cancels.
                    this@MainActivity.startActivityForResult(intent, ACTION_LOCATION)
                }

            })

            builder.setNegativeButton("取消", object :DialogInterface.OnClickListener{
                override fun onClick(di: DialogInterface?, i: Int) {
                    finish()
                    Toast.makeText(this@MainActivity, "请打开GPS", Toast.LENGTH_SHORT).show()
                }

            })
            builder.show()
        }

    }

    fun showRationaleForLocation(request: PermissionRequest) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage("搜索蓝牙必须使用定位权限")
        builder.setPositiveButton("确定", object : DialogInterface.OnClickListener{
            override fun onClick(dialogInterface: DialogInterface, i: Int) {
                request.proceed()
            }

        })
        builder.setNegativeButton("取消",object:DialogInterface.OnClickListener{
            override fun onClick(di: DialogInterface?, i: Int) {
                request.cancel()
            }

        })
        builder.show()
    }

    /**
     * Shows a toast, then finishes; called from the rationale's cancel and from a denied request
     * that can still show a rationale.
     */
    fun showDenide() {
        Toast.makeText(this, "无法获取权限", Toast.LENGTH_SHORT).show()
        finish()
    }


    fun onLocationNeverAskAgain() {
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setMessage("无法获取定位权限，请到设置中设置")
        alertDialogBuilder.setPositiveButton("确定", object : DialogInterface.OnClickListener {
            override fun onClick(dialogInterface: DialogInterface?, i: Int) {
                // Opens this app's details page; on return, onActivityResult re-runs the full
                // permission check with Permission_LOCATION.
                val packageURI = Uri.parse("package:com.norrovik.printService")
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI)
                startActivityForResult(intent, Permission_LOCATION)
            }

        })
        alertDialogBuilder.show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The two-argument call cannot match this three-parameter member, so it resolves to the
        // dispatcher's extension function, which routes the grant results.
        onRequestPermissionsResult(requestCode,grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode==ACTION_LOCATION){
            getLocationPermissions()
        }else if(requestCode==Permission_LOCATION){
            getLocationPermissionsWithPermissionCheck()
        }
    }
    private fun isGpsOpen():Boolean{
        // Checks only the GPS provider; network location being on does not count.
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }


}
