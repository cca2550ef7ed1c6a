/*
 * Scans external storage for document files in the background and publishes the results per file
 * type. Each start empties the per-type lists and then runs the native FileJNI search on a new
 * thread. Each batch the search reports is handed to the main thread. There it is appended to the
 * list matching its type code, saved as JSON in shared preferences, and announced by a local
 * broadcast carrying that list's size. The service stops itself when the search completes or
 * fails.
 */
package com.norrovik.module_base.service

import android.app.Service
import android.content.Intent
import android.os.Environment
import android.os.IBinder

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.gson.Gson
import com.norrovik.module_base.broadCase.SearchFileBroadCastReceiver
import com.norrovik.module_base.emums.FileTypeEnum
import com.norrovik.module_base.jni.FileJNI
import com.norrovik.module_base.model.entity.FileInfo
import com.norrovik.module_base.model.entity.FileList
import com.norrovik.module_base.utils.SharedPrefsUtil

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

import timber.log.Timber

class SearchFileService:Service(){
    /**
     * Native search wrapper, created anew inside each subscription and released in onDestroy.
     */
    var fileJNI:FileJNI?=null
    private lateinit var observableEmitter: ObservableEmitter<FileList>
    var totalCount=0
    /**
     * Running lists for the current scan, one per type; onStartCommand must assign them before any
     * batch arrives, since onNext appends to them.
     */
    private lateinit var pdfFileList:MutableList<FileInfo>
    private lateinit var wordFileList:MutableList<FileInfo>
    private lateinit var excelFileList:MutableList<FileInfo>
    private lateinit var pptFileList:MutableList<FileInfo>
    override fun onCreate() {
        super.onCreate()

    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        totalCount=0
        // Clears the stored PDF list before the scan starts, so the stored value stays empty until
        // the first PDF batch arrives.
        SharedPrefsUtil.putValue(applicationContext,"pdfList","")
        pdfFileList = mutableListOf()
        wordFileList= mutableListOf()
        excelFileList= mutableListOf()
        pptFileList= mutableListOf()
        // The subscribe body runs on a fresh thread from Schedulers.newThread, so the native
        // search never runs on the main thread.
        Observable.create(object : ObservableOnSubscribe<FileList> {
            override fun subscribe(emitter: ObservableEmitter<FileList>) {
                observableEmitter=emitter
                Timber.d("开始搜索pdf")
                val time = System.currentTimeMillis()
                fileJNI= FileJNI()
                // Scans from the external storage root and forwards each listener callback
                // straight into the emitter, turning native callbacks into stream events.
                fileJNI!!.searchPdfList(Environment.getExternalStorageDirectory().absolutePath,object :FileJNI.OnSearchListener{
                    override fun onFindFile(fileList:List<FileInfo>,type:Int) {
                        emitter.onNext(FileList(fileList,type))
                    }

                    override fun onSearchComplete() {
                        emitter.onComplete()
                    }
                })
                // Measures the time from just before the native call until it returns.
                Timber.d("C++结束搜索pdf，用时："+(System.currentTimeMillis()-time)+"ms")
            }
        }).subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<FileList> {
                override fun onSubscribe(d: Disposable) {}
                // Runs on the main thread because of observeOn, so the lists and preference writes
                // are touched from that one thread only.
                override fun onNext(fileList: FileList) {
                    // t holds a FileTypeEnum value
                    when (fileList.t) {
                        // Type codes that match no FileTypeEnum value fall through this when and
                        // are dropped.
                        FileTypeEnum.WORD.value -> {
                            wordFileList.addAll(fileList.fileList)
                            // The whole accumulated list is serialized again and overwrites the
                            // stored value on every batch.
                            SharedPrefsUtil.putValue(applicationContext,"wordList",Gson().toJson(wordFileList))
                            sendCompleteReceiver("com.norrovik.searchFile.word",wordFileList.size)
                        }
                        FileTypeEnum.EXCEL.value -> {
                            excelFileList.addAll(fileList.fileList)
                            SharedPrefsUtil.putValue(applicationContext,"excelList",Gson().toJson(excelFileList))
                            sendCompleteReceiver("com.norrovik.searchFile.excel",excelFileList.size)
                        }
                        FileTypeEnum.PPT.value -> {
                            pptFileList.addAll(fileList.fileList)
                            SharedPrefsUtil.putValue(applicationContext,"pptList",Gson().toJson(pptFileList))
                            sendCompleteReceiver("com.norrovik.searchFile.ppt",pptFileList.size)
                        }
                        FileTypeEnum.PDF.value -> {
                            // Batches accumulate: after PDF batches of 3 and then 2 files, pdfList
                            // holds JSON for all 5 and the broadcast reports 5, not 2.
                            pdfFileList.addAll(fileList.fileList)
                            SharedPrefsUtil.putValue(applicationContext,"pdfList",Gson().toJson(pdfFileList))
                            sendCompleteReceiver("com.norrovik.searchFile.pdf",pdfFileList.size)
                        }
                    }
                }
                // An error from the stream stops the service without logging completion.
                override fun onError(e: Throwable) { stopSelf() }
                // Fires once the native search calls onSearchComplete, after all batches have been
                // delivered.
                override fun onComplete() { Timber.d("扫描文件完成")
                    stopSelf()
                }
            })
        // Returns Service's default start mode for this command.
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Sends the action through LocalBroadcastManager, so only receivers registered with it in this
     * process receive it; the count extra holds the running size of that type's list.
     */
    fun sendCompleteReceiver(action:String,count:Int){
        val localBroadcastManager=LocalBroadcastManager.getInstance(applicationContext)
        val intent=Intent(applicationContext,SearchFileBroadCastReceiver::class.java)
        intent.action=action
        intent.putExtra("com.norrovik.searchFile.count",count)
        localBroadcastManager.sendBroadcast(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the reference to the native wrapper when the service is destroyed.
        fileJNI=null
    }
}
