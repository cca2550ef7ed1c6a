/*
 * Polls a printer's upgrade status over the network and mirrors it in a progress notification and
 * an ACTION_PRINTER_UPDATE broadcast. onStartCommand reads the printer IP and sends the first
 * request. Each reply goes to updateInfoObserver, which either re-arms countDownTimer so that its
 * onFinish sends the next request ten seconds later, or ends the run with stopSelf. onCreate
 * registers the notification channel before any notify can happen.
 */
package com.mivilor.module_printer.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.CountDownTimer
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.mivilor.module_printer.R
import com.mivilor.module_printer.broadCase.ACTION_PRINTER_UPDATE
import com.mivilor.module_printer.model.response.GetUpdateStatusResp
import com.mivilor.module_printer.model.service.PrinterInfoModel
import com.norrovik.module_base.base.BaseResp
import com.norrovik.module_base.base.execute
import com.norrovik.module_base.utils.ToastUtil

import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable

import timber.log.Timber

/**
 * 打印机更新状态检测服务
 */
class PrinterUpdateStatusService : Service() {
    /**
     * Serves as the notification ID and, as the string "101", as the channel ID, so the builder
     * and the channel match.
     */
    private val notificationID = 101
    /**
     * Holds only the latest request's subscription; each poll overwrites it, and onDestroy
     * disposes whichever one is current.
     */
    var printerUpdateInfoDisposable: Disposable? = null
    var ip:String? = null
    private lateinit var notificationManager: NotificationManager
    private lateinit var builder: NotificationCompat.Builder
    var printerInfoModel: PrinterInfoModel? = PrinterInfoModel()

    /**
     * Counts the error retries left. No successful reply resets it, so the limit applies to errors
     * over the whole run.
     */
    var wrongNumber = 10
    var updateInfoObserver:Observer<BaseResp<GetUpdateStatusResp>> =
       object : Observer<BaseResp<GetUpdateStatusResp>>{
        override fun onSubscribe(d: Disposable) {
            printerUpdateInfoDisposable = d
        }

        override fun onNext(t: BaseResp<GetUpdateStatusResp>) {
            // Only code 1000 counts as a valid reply; any other code shows the server message and
            // ends the run as a failure.
            if (t.code == 1000){
                when(t.data.status){
                    /**
                     * 升级状态：10-未升级，20-正在升级，30-升级完成，90-升级失败
                     */
                    10->{
                        //未升级，继续查询升级状态
                        countDownTimer.start()
                    }

                    // Progress is a percent of 100; 45 sets the bar to 45 of 100. This branch and
                    // status 10 re-arm the timer.
                    20->{
                        //正在更新中
                        builder.setContentTitle(
                            String.format(
                                resources.getString(R.string.string_17), t.data.progress,"%"))
                            .setProgress(100, t.data.progress, false)
                        Timber.d("正在更新中：进度"+ t.data.progress)
                        notificationManager.notify(notificationID, builder.build())
                        //继续查询升级状态
                        countDownTimer.start()
                    }

                    30->{
                        //升级完成
                        Timber.d("升级完成")
                        builder.setContentTitle(
                            resources.getString(R.string.string_18)).
                            setProgress(100, 100, false)
                        notificationManager.notify(notificationID, builder.build())
                        stopSelf()
                    }

                    90->{
                        //升级失败
                        Timber.d("升级失败")
                        builder.setContentTitle(resources.getString(R.string.string_19)).
                        setProgress(100, 100, false)
                        notificationManager.notify(notificationID, builder.build())
                        stopSelf()
                    }

                    else->{
                        //未知异常
                        Timber.d("未知异常")
                        builder.setContentTitle(resources.getString(R.string.string_20)).
                        setProgress(100, t.data.progress, false)
                        notificationManager.notify(notificationID, builder.build())
                        stopSelf()
                    }
                }
                // Sent for every code-1000 reply, terminal ones included, so receivers also see
                // the final status.
                val intent = Intent(ACTION_PRINTER_UPDATE)
                intent.putExtra("updateProgress",t.data.progress)
                intent.putExtra("printerSTATUS",t.data.status)
                sendBroadcast(intent)
            }else{
                ToastUtil.shortToast(
                    applicationContext,
                    t.message)
                builder.setContentTitle(resources.getString(R.string.string_19)).
                setProgress(100, 100, false)
                notificationManager.notify(notificationID, builder.build())
                stopSelf()
            }
        }

        override fun onError(e: Throwable) {
            // Starting at 10, errors one through ten each retry after ten seconds; the eleventh
            // finds 0 and gives up.
            if (wrongNumber>0){
                wrongNumber--
                //重试查询升级状态
                countDownTimer.start()
            }else{
                Timber.d("获取打印机更新状态失败：${e}")
                ToastUtil.shortToast(
                    applicationContext,
                    applicationContext.getString(R.string.string_16))
                builder.setContentTitle(resources.getString(R.string.string_19)).
                setProgress(100, 100, false)
                notificationManager.notify(notificationID, builder.build())

                // Receivers get progress 90 and status 0 here, a status outside the listed upgrade
                // codes.
                val intent = Intent(ACTION_PRINTER_UPDATE)
                intent.putExtra("updateProgress",90)
                intent.putExtra("printerSTATUS",0)
                sendBroadcast(intent)
                stopSelf()
            }
        }

        override fun onComplete() {
        }
    }
    /**
     * A single ten-second delay whose ticks are ignored; restarting it from onNext or onError is
     * what schedules the next poll.
     */
    var countDownTimer: CountDownTimer = object : CountDownTimer(1000 * 10, 1000) {
        override fun onTick(millisUntilFinished: Long) {
        }
        override fun onFinish() {
            // Without an IP nothing is sent, and polling stops without any notification.
            ip?.let {
                printerInfoModel?.printerUpdateInfo(it)?.execute(updateInfoObserver)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel ID must match the one createNotification registers, or notifications are not
        // shown on API 26 and above.
        builder = NotificationCompat.Builder(applicationContext, notificationID.toString())
        builder.setSmallIcon(R.mipmap.ic_launcher)
        builder.setAutoCancel(true)
        // Relies on notificationManager being assigned above.
        createNotification()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Only the first start that brings an IP begins polling; later start commands are ignored
        // while an IP is held.
        if (ip.isNullOrEmpty()){
            ip = intent?.getStringExtra("printerIp")
            Timber.d("检测更新状态服务已启动，IP："+ ip)
            ip?.let {
                printerInfoModel?.printerUpdateInfo(it)?.execute(updateInfoObserver)
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Started-only service; binding is not supported.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        printerUpdateInfoDisposable?.dispose()
        // Cancelling the timer keeps onFinish from sending another request after the service is
        // destroyed.
        countDownTimer.cancel()
    }

    private fun createNotification() {
        // Notification channels exist only from API 26; older versions use the builder without
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel =
                NotificationChannel(notificationID.toString(), "中盈更新通知", NotificationManager.IMPORTANCE_LOW)
            channel.enableLights(true)
            notificationManager.createNotificationChannel(channel)
        }
    }
}
