package com.example.calnevan

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calnevan.shared.MediaWorkPolicy
import com.calnevan.shared.PairingInvite
import com.calnevan.shared.ThumbnailPriorityQueue
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import org.json.JSONObject

class ConnectionViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Reading either lateinit field before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var client: PairingClient
    internal lateinit var sessionToken: String
    internal var activeInvite: PairingInvite? = null
    private var job: Job? = null
    private var photoJob: Job? = null
    private var transferJob: Job? = null
    private var photoAccessJob: Job? = null
    internal var transferStarted = 0L
    internal var activeVideoOriginal: File? = null
    internal var videoDownloading = false
    private var fileMessageExpiry: Job? = null

    internal var localPhotoActive = false
    @Volatile
    internal var photoForeground = false
    private var autoReconnectJob: Job? = null
    private var photoGridPersistence = false

    private var listJob: Job? = null
    private var previewJob: Job? = null
    private var mediaGeneration = 0L
    private var thumbnailRevision by mutableStateOf(0)
    private var openedOriginal by mutableStateOf<File?>(null)
    private var previewLoading by mutableStateOf(false)
    private var previewBytes by mutableStateOf(0L)
    private var previewTotal by mutableStateOf<Long?>(0L)
    private val mediaPolicy =
        MediaWorkPolicy(
            visibleThumbnailTarget = 8,
            bulkWorkLimit = 0,
        )
    /**
     * Concurrent collections, unlike the Compose state below, can be updated from several threads
     * without a lock.
     */
    private val bulkNetworkJobs = ConcurrentHashMap.newKeySet<Job>()
    private val thumbnailQueue = ThumbnailPriorityQueue<ThumbnailTask>()
    internal val thumbnailTasks = ConcurrentHashMap<String, ThumbnailTask>()
    internal val thumbnailJobs = ConcurrentHashMap<String, Job>()
    /**
     * Tied to viewModelScope, so its work is cancelled when the ViewModel is cleared.
     * Main.immediate runs without re-dispatching when the caller is already on the main thread.
     */
    private val thumbnailLoader = RemoteThumbnailLoader(
        viewModelScope,
        kotlinx.coroutines.Dispatchers.Main.immediate,
    )
    private val secureStore = SecureDeviceStore(application)
    internal val phoneGrantStore = PhoneFolderGrantStore(application)

    /**
     * Built from secureStore when the ViewModel is created. Property initializers run in
     * declaration order, so secureStore must stay above this line. Later changes to the store
     * appear here only if this field is reassigned.
     */
    internal var saved: JSONObject = secureStore.read()

    var rememberDevice by mutableStateOf(false)
    var phoneFolderGrants by mutableStateOf<List<PhoneFolderGrant>>(emptyList())
    var phoneAccessPrompt by mutableStateOf<PhoneFolderGrantRequest?>(null)
    var receivedPhoneFiles by mutableStateOf<List<File>>(emptyList())
    private var grantingPhoneFolder by mutableStateOf<String?>(null)

    var deviceGuid by mutableStateOf("")
    var message by mutableStateOf("")
    var code by mutableStateOf("")
    var host by mutableStateOf("")
    var connected by mutableStateOf(false)
    var busy by mutableStateOf(false)
    var fileMessageVisible by mutableStateOf(false)
    var currentFileMessage by mutableStateOf<String?>(null)
    var transferActive by mutableStateOf(false)
    var incomingPhoneOffer by mutableStateOf<String?>(null)
    var transferTotal by mutableStateOf(0L)
    var transferUpload by mutableStateOf(false)
    var transferName by mutableStateOf("")
    var transferBytes by mutableStateOf(0L)
    var listing by mutableStateOf(false)
    var listError by mutableStateOf<String?>(null)
    var folderLabel by mutableStateOf("")
    var virtualRoot by mutableStateOf(false)
    var folder by mutableStateOf("")
    var entries by mutableStateOf<List<PcFile>>(emptyList())
    var nextOffset by mutableStateOf<Int?>(null)
    private var receiveSelection: List<PcFile> = emptyList()
    var selectedDownload by mutableStateOf<PcFile?>(null)
    private var resumeFolder: String? = null
    var backup by mutableStateOf(false)
    var backupStarting by mutableStateOf(false)
    @Volatile
    private var visibleThumbnailKeys: Set<String> = emptySet()
    internal val persistedThumbnailKeys = ConcurrentHashMap.newKeySet<String>()
    var openedPhoto by mutableStateOf<File?>(null)
    var openedVideo by mutableStateOf<File?>(null)
    var copyDiffPrompt by mutableStateOf<String?>(null)
    var storageSpacePrompt by mutableStateOf<String?>(null)
}
