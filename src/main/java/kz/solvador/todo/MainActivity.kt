/*
 * Shows the user's places as a two-column grid with task counts, or the task list of one place,
 * from a local database, and keeps both in step with a server through apiService. onCreate builds
 * the views, adapters and swipe handler, shows the grid, then initAppLogic ensures a user id,
 * registers the device, seeds default places, syncs once and starts a repeating sync loop. Every
 * edit writes the changed row locally on the IO dispatcher and then calls fullSync, while LiveData
 * observers redraw the lists. currentPlaceId is the shared state that decides the mode, the swipe
 * action, the menu, back navigation and where new tasks go. All coroutines run in mainScope, which
 * onDestroy cancels.
 */
package kz.solvador.todo

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Calendar
import java.util.UUID
import kz.solvador.todo.databinding.ActivityMainBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * Not private and set in onCreate, before setupAdapters, showPlacesGrid or any sync code reads
     * it.
     */
    lateinit var db: AppDatabase
    lateinit var prefs: Prefs
    private lateinit var apiService: ApiService
    /**
     * "GRID_MODE" means the places grid is shown, "ALL" means the list of every task, and any
     * other value is the id of the place whose tasks are listed.
     */
    var currentPlaceId: String = "GRID_MODE"
    /**
     * Read by onPrepareOptionsMenu to show delete-place; checkPlaceEmptiness resets it to false
     * for the grid and "ALL".
     */
    var canDeleteCurrentPlace = false

    private lateinit var taskAdapter: TaskAdapter
    private lateinit var placeAdapter: PlaceAdapter
    // One LiveData of each, so that removeObservers removes the observers that were added.
    private val placesWithCount by lazy { db.placeDao().getAllPlacesWithCount() }
    private val allTasks by lazy { db.taskDao().getAllTasks() }
    /**
     * Built on a plain Job, not a SupervisorJob, so an exception that escapes any coroutine
     * launched here cancels the whole scope, the sync loop included; fullSync and performLogin
     * catch their own exceptions.
     */
    private val mainScope = CoroutineScope(Dispatchers.Main + Job())

    /**
     * Holds the auto-sync loop so startAutoSync can cancel a running one before starting another.
     */
    private var syncJob: Job? = null
    /**
     * Milliseconds between sync passes, so one pass a minute.
     */
    private val SYNC_INTERVAL = 60000L

    override fun onCreate(savedInstanceState: Bundle?) {
        // The night mode is set before super.onCreate so the first inflation already uses the
        // chosen theme.
        applyTheme(PreferenceManager.getDefaultSharedPreferences(this).getString("theme_priority", "system"))
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.elevation = 0f

        // db and prefs must exist before showPlacesGrid, because the lazy LiveData fields and the
        // tile list read them.
        db = AppDatabase.getDatabase(this)
        prefs = Prefs(this)
        apiService = NetworkClient.api

        setupAdapters()
        initClickListeners()

        // Drag flags 0 with LEFT or RIGHT swipe flags: rows can be swiped either way but never
        // reordered, and onMove always refuses.
        val touchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
            override fun onMove(r: RecyclerView, v: RecyclerView.ViewHolder, t: RecyclerView.ViewHolder) = false
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                val pos = viewHolder.adapterPosition
                // In grid mode the list shows places, so a swiped position would not index
                // taskAdapter.tasks; swipes delete only when a task list is open, and a swiped
                // tile is put back.
                if (currentPlaceId != "GRID_MODE") deleteTask(taskAdapter.tasks[pos]) else placeAdapter.notifyItemChanged(pos)
            }
        })
        touchHelper.attachToRecyclerView(binding.recyclerView)

        // Android 13 and later need runtime permission before notifications can be posted; older
        // versions grant it at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 101)

        // The grid is shown before user setup, so stored places appear at once while registration
        // and sync run in the background.
        showPlacesGrid()
        initAppLogic()
        setupDailyReminder()
    }

    override fun onResume() {
        super.onResume()
        // Run again on each resume so theme or reminder changes made in SettingsActivity take
        // effect on return.
        applyTheme(PreferenceManager.getDefaultSharedPreferences(this).getString("theme_priority", "system"))
        setupDailyReminder()
    }

    private fun applyTheme(theme: String?) {
        when (theme) {
            "light" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            "dark" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            else -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }
    }

    /**
     * Schedules or cancels the daily broadcast to ReminderReceiver, with the reminder on by
     * default.
     */
    private fun setupDailyReminder() {
        val settingsPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        val enabled = settingsPrefs.getBoolean("daily_reminder", true)
        val am = getSystemService(ALARM_SERVICE) as AlarmManager
        val intent = Intent(this, ReminderReceiver::class.java)
        // The same request code and Intent give the same PendingIntent on every call, so a new
        // schedule replaces the old alarm and cancel matches it.
        val pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        if (enabled) {
            val cal = Calendar.getInstance().apply {
                timeInMillis = System.currentTimeMillis()
                set(Calendar.HOUR_OF_DAY, 9)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
            }
            // Picks the next 9:00: at 10:30 today's 9:00 has passed, so the first alarm is
            // tomorrow at 9:00; at 8:00 it is today at 9:00.
            if (cal.before(Calendar.getInstance())) cal.add(Calendar.DATE, 1)
            // Inexact repeating, so the system may shift delivery to batch it with other alarms.
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.timeInMillis, AlarmManager.INTERVAL_DAY, pendingIntent)
        } else am.cancel(pendingIntent)
    }

    /**
     * The suspending steps run in order, so registration and seeding finish before the first sync
     * and the auto-sync loop starts.
     */
    private fun initAppLogic() {
        mainScope.launch {
            val uid = handleUserUuid()
            if (uid.isNotEmpty()) {
                initializeNewUser(uid)
                delay(500)
                fullSync()
                startAutoSync()
            }
        }
    }

    /**
     * Also called after login with the server's user id, so that account gets registration and
     * default places too.
     */
    suspend fun initializeNewUser(userId: String) {
        withContext(Dispatchers.IO) {
            registerDeviceOnce(userId)
            seedDatabase(userId)
        }
    }

    /**
     * Makes a random UUID the first time and persists it, so later launches reuse the same local
     * identity.
     */
    private fun handleUserUuid(): String {
        var uuid = prefs.userId
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString()
            prefs.userId = uuid
        }
        return uuid
    }

    /**
     * Keeps a server token only when it is non-empty; any failure is logged and swallowed, so the
     * caller goes on to seeding either way.
     */
    suspend fun registerDeviceOnce(userId: String) {
        try {
            val response = apiService.registerDevice(DeviceRequest(userId, prefs.getDeviceUuid(), Build.MODEL))
            if (response.isSuccessful && response.body() != null) {
                val serverToken = response.body()?.token
                if (!serverToken.isNullOrEmpty()) {
                    prefs.apiToken = serverToken
                }
            }
        } catch (e: Exception) {
            Log.e("API", "Register Error: ${e.message}")
        }
    }

    /**
     * Returns at once: the work runs in its own IO coroutine, and callers never wait for it to
     * finish.
     */
    fun fullSync() {
        mainScope.launch(Dispatchers.IO) {
            try {
                val uid = prefs.userId
                val token = prefs.apiToken

                if (uid.isEmpty()) return@launch
                // Without a token this pass only registers, and the data is synced on the next
                // pass.
                if (token.isEmpty()) {
                    registerDeviceOnce(uid)
                    return@launch
                }

                // Tasks are pushed first and the server's answer is written back; a 401 here stops
                // the pass before places are synced.
                val localTasks = db.taskDao().getAllTasksImmediate()
                val taskRes = apiService.syncTasks(SyncRequest(uid, token, localTasks))
                if (taskRes.code() == 401) { handleUnauthorized(); return@launch }
                if (taskRes.isSuccessful && taskRes.body() != null) db.taskDao().insertTasks(taskRes.body()!!.tasks)

                val localPlaces = db.placeDao().getAllPlacesImmediate()
                val placeRes = apiService.syncPlaces(SyncPlacesRequest(uid, token, localPlaces))
                if (placeRes.code() == 401) { handleUnauthorized(); return@launch }
                if (placeRes.isSuccessful && placeRes.body() != null) {
                    // The "ALL" tile is built locally in showPlacesGrid, so a row with that id is
                    // never stored.
                    val serverPlaces = placeRes.body()!!.filter { it.id != "ALL" }
                    db.placeDao().insertPlaces(serverPlaces)
                }
            } catch (e: Exception) {
                Log.e("Sync", "Ошибка: ${e.message}")
            }
        }
    }

    /**
     * With an account email the user is only asked by toast to log in again; a purely local user
     * is instead handed to HandleUnauthorizedRegister on IO with the current user id.
     */
    private fun handleUnauthorized() {
        mainScope.launch(Dispatchers.Main) {
            if (prefs.userEmail.isNotEmpty()) {
                Toast.makeText(this@MainActivity, "Сессия истекла, войдите снова", Toast.LENGTH_LONG).show()
            } else {
                val uid = prefs.userId
                withContext(Dispatchers.IO) { HandleUnauthorizedRegister(this@MainActivity, uid).run() }
            }
        }
    }

    private fun setupAdapters() {
        taskAdapter = TaskAdapter(emptyList(), { toggleTask(it) }, { showEditTaskDialog(it) })
        // The "ADD_NEW" tile opens the new-place dialog; every other tile, "ALL" included, opens
        // its task list.
        placeAdapter = PlaceAdapter(emptyList(),
            { p -> if (p.id == "ADD_NEW") showAddPlaceDialog() else openPlaceTasks(p.id) },
            { p -> fixInvalidIcon(p) })
    }

    private suspend fun seedDatabase(uid: String) {
        // Seeds only into an empty places table, so the fixed ids "HOME" and "WORK" are inserted
        // once; "HOME" is also the fallback target in showAddDialog.
        if (db.placeDao().getPlacesCount() == 0) {
            val now = System.currentTimeMillis()
            db.placeDao().insertPlace(Place("HOME", uid, "Дом", "ic_home", null, null, null, null, null, now))
            db.placeDao().insertPlace(Place("WORK", uid, "Работа", "ic_work", null, null, null, null, null, now))
        }
    }

    fun showPlacesGrid() {
        currentPlaceId = "GRID_MODE"
        updateEmptyStateVisibility(false)
        invalidateOptionsMenu()

        val email = prefs.userEmail
        title = if (email.isNotEmpty()) "Аккаунт: $email" else "Локальный режим"
        binding.bottomControls.visibility = View.GONE

        if (binding.recyclerView.layoutManager !is GridLayoutManager) {
            // Two columns; the span lookup makes the "ALL" tile fill a whole row, so ALL, HOME,
            // WORK, ADD_NEW lays out as ALL, then HOME and WORK, then ADD_NEW.
            val glm = GridLayoutManager(this, 2)
            glm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return if (placeAdapter.places.getOrNull(position)?.id == "ALL") 2 else 1
                }
            }
            binding.recyclerView.layoutManager = glm
        }

        // The layout manager and adapter are replaced only when different, so repeated calls do
        // not reset the grid.
        if (binding.recyclerView.adapter != placeAdapter) {
            binding.recyclerView.adapter = placeAdapter
        }

        // Clears the task-list observer left by openPlaceTasks as well as the grid's own before
        // observing again.
        placesWithCount.removeObservers(this)
        allTasks.removeObservers(this)
        placesWithCount.observe(this) { places ->
            allTasks.observe(this) { tasks ->
                val allRemaining = tasks.count { it.is_done == 0 && it.is_deleted == 0 }

                val updatedList = mutableListOf<Place>()
                updatedList.add(Place("ALL", prefs.userId, "Все задачи ($allRemaining)", "ic_all", null, null, null, null, null, 0L))

                // Each stored place is copied with its task count appended to the name, so tile
                // names differ from the stored ones.
                places.forEach { item ->
                    updatedList.add(item.place.copy(name = "${item.place.name} (${item.count})"))
                }

                updatedList.add(Place("ADD_NEW", prefs.userId, "Добавить", "ic_add", null, null, null, null, null, 0L))

                placeAdapter.updateData(updatedList)
            }
        }
    }

    /**
     * Switches to the task list for placeId, either a stored place or "ALL".
     */
    private fun openPlaceTasks(placeId: String) {
        currentPlaceId = placeId
        if (placeId == "ALL") title = "Все задачи"
        else mainScope.launch(Dispatchers.IO) {
            val p = db.placeDao().getPlaceById(placeId)
            // The place is loaded on IO and OpenPlaceTasksTitle is run on the main thread with it,
            // which may be null.
            withContext(Dispatchers.Main) { OpenPlaceTasksTitle(this@MainActivity, p).run() }
        }
        binding.bottomControls.visibility = View.VISIBLE
        // GridLayoutManager extends LinearLayoutManager, so the second check is what replaces the
        // grid with a plain list.
        if (binding.recyclerView.layoutManager !is LinearLayoutManager || binding.recyclerView.layoutManager is GridLayoutManager) binding.recyclerView.layoutManager = LinearLayoutManager(this)
        if (binding.recyclerView.adapter != taskAdapter) binding.recyclerView.adapter = taskAdapter

        allTasks.removeObservers(this)
        allTasks.observe(this) { tasks ->
            val filtered = tasks.filter { it.is_deleted == 0 && (currentPlaceId == "ALL" || it.place_id == currentPlaceId) }
            // Open tasks (is_done 0) come before done ones, newest update first within each group:
            // open tasks from 10:00 and 9:00 and a done one from 11:00 list as 10:00, 9:00, 11:00.
            val sorted = filtered.sortedWith(compareBy<Task> { it.is_done }.thenByDescending { it.updated_at })
            taskAdapter.updateList(sorted)
            updateEmptyStateVisibility(sorted.isEmpty())
            // Rechecked on every change, so delete-place tracks whether the place still has tasks.
            checkPlaceEmptiness(currentPlaceId)
            invalidateOptionsMenu()
        }
    }

    private fun updateEmptyStateVisibility(isEmpty: Boolean) {
        // The grid always shows the list and hides the empty view, whatever isEmpty says.
        if (currentPlaceId == "GRID_MODE") {
            binding.emptyStateView.visibility = View.GONE
            binding.recyclerView.visibility = View.VISIBLE
        } else {
            binding.recyclerView.visibility = if (isEmpty) View.GONE else View.VISIBLE
            binding.emptyStateView.visibility = if (isEmpty) View.VISIBLE else View.GONE
        }
    }

    private fun initClickListeners() {
        binding.fabAdd.setOnClickListener { showAddDialog() }
        // Goes through onBackPressed, so from a task list it returns to the grid.
        binding.fabBack.setOnClickListener { onBackPressed() }
    }

    private fun showAddDialog() {
        val et = EditText(this).apply { hint = "Что сделать?" }
        AlertDialog.Builder(this, R.style.AppTheme_Dialog).setTitle("Новая задача").setView(et).setPositiveButton("ОК") { _, _ ->
            val text = et.text.toString().trim()
            if (text.isNotEmpty()) {
                // Tasks added from the grid or the "ALL" list go to the seeded "HOME" place.
                val targetPlace = if (currentPlaceId == "ALL" || currentPlaceId == "GRID_MODE") "HOME" else currentPlaceId
                addNewTask(text, targetPlace)
            }
        }.setNegativeButton("Отмена", null).show()
    }

    private fun addNewTask(title: String, pId: String) {
        // Written locally first, then pushed by fullSync; the open list picks it up through the
        // allTasks observer.
        val task = Task(UUID.randomUUID().toString(), prefs.userId, pId, title, "", 0, 0, System.currentTimeMillis())
        mainScope.launch(Dispatchers.IO) {
            db.taskDao().insertTask(task)
            fullSync()
        }
    }

    private fun showAddPlaceDialog() {
        // The dialog opens only once the IP callback runs, and the IP, possibly null, is stored on
        // the new place.
        fetchExternalIp { ip ->
            val et = EditText(this)
            AlertDialog.Builder(this, R.style.AppTheme_Dialog).setTitle("Новое место").setView(et).setPositiveButton("OK") { _, _ ->
                val t = et.text.toString(); if (t.isNotEmpty()) addNewPlace(t, ip)
            }.setNegativeButton("Отмена", null).show()
        }
    }

    private fun addNewPlace(n: String, ip: String?) {
        val pl = Place(UUID.randomUUID().toString(), prefs.userId, n, "ic_home", null, null, null, null, ip, System.currentTimeMillis())
        mainScope.launch(Dispatchers.IO) {
            db.placeDao().insertPlace(pl)
            fullSync()
        }
    }

    private fun checkPlaceEmptiness(id: String) {
        // The grid and "ALL" are never deletable; any other place has its task count read on IO
        // and handed to CheckPlaceEmptinessUpdate.
        if (id == "GRID_MODE" || id == "ALL") { canDeleteCurrentPlace = false; invalidateOptionsMenu(); return }
        mainScope.launch(Dispatchers.IO) {
            val count = db.taskDao().getTasksCountForPlace(id)
            withContext(Dispatchers.Main) { CheckPlaceEmptinessUpdate(this@MainActivity, count).run() }
        }
    }

    private fun toggleTask(task: Task) {
        // Flips 1 to 0 and any other value to 1 on a copy, then saves it under the same id and
        // syncs.
        task.copy(is_done = if (task.is_done == 1) 0 else 1, updated_at = System.currentTimeMillis()).apply {
            mainScope.launch(Dispatchers.IO) {
                db.taskDao().insertTask(this@apply)
                fullSync()
            }
        }
    }

    private fun deleteTask(task: Task) {
        // A soft delete: the row stays with is_deleted set to 1 so sync can send it, and the task
        // filters hide it.
        task.copy(is_deleted = 1, updated_at = System.currentTimeMillis()).apply {
            mainScope.launch(Dispatchers.IO) {
                db.taskDao().insertTask(this@apply)
                fullSync()
            }
        }
    }

    private fun showEditTaskDialog(task: Task) {
        val et = EditText(this).apply { setText(task.title) }
        AlertDialog.Builder(this, R.style.AppTheme_Dialog).setTitle("Редактировать").setView(et).setPositiveButton("Сохранить") { _, _ ->
            val t = et.text.toString().trim()
            // A blank title is ignored; otherwise a copy with the new title and time goes to
            // saveEditedTask on IO.
            if (t.isNotEmpty()) task.copy(title = t, updated_at = System.currentTimeMillis()).apply {
                mainScope.launch(Dispatchers.IO) { saveEditedTask(this@apply) }
            }
        }.show()
    }

    private fun fixInvalidIcon(place: Place) {
        mainScope.launch(Dispatchers.IO) {
            // The tile's name carries its count, so the stored row is the one given the new icon.
            db.placeDao().getPlaceById(place.id)?.copy(icon_name = "ic_home", updated_at = System.currentTimeMillis())?.let { db.placeDao().insertPlace(it) }
            fullSync()
        }
    }

    /**
     * Cancelling first keeps a single loop; each pass starts fullSync without waiting for it,
     * waits a minute, and stops once the scope is cancelled.
     */
    private fun startAutoSync() { syncJob?.cancel(); syncJob = mainScope.launch { while (isActive) { fullSync(); delay(SYNC_INTERVAL) } } }
    /**
     * FetchExternalIpWork runs on the IO dispatcher with the callback it is given.
     */
    private fun fetchExternalIp(callback: (String?) -> Unit) { mainScope.launch(Dispatchers.IO) { FetchExternalIpWork(callback).run() } }

    override fun onCreateOptionsMenu(menu: Menu): Boolean { menuInflater.inflate(R.menu.place_menu, menu); return true }
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Outside grid mode every menu item is hidden but delete-place, which shows in an empty place's list.
        if (currentPlaceId != "GRID_MODE") { for (i in 0 until menu.size()) menu.getItem(i).isVisible = false; menu.findItem(R.id.action_delete_place)?.isVisible = currentPlaceId != "ALL" && canDeleteCurrentPlace; return true }
        // In grid mode login shows only without a stored email, logout only with one, and share is
        // always hidden.
        val email = prefs.userEmail
        val hasEmail = email.isNotEmpty()
        menu.findItem(R.id.action_login)?.isVisible = !hasEmail
        menu.findItem(R.id.action_logout)?.isVisible = hasEmail
        menu.findItem(R.id.action_share_list)?.isVisible = false
        menu.findItem(R.id.action_delete_place)?.isVisible = currentPlaceId != "GRID_MODE" && currentPlaceId != "ALL" && canDeleteCurrentPlace
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.action_settings -> { startActivity(Intent(this, SettingsActivity::class.java)); true }
        R.id.action_about -> { showAboutDialog(); true }
        R.id.action_delete_place -> { confirmDeletePlace(); true }
        R.id.action_login -> { showLoginDialog(); true }
        R.id.action_logout -> { performLogout(); true }
        else -> super.onOptionsItemSelected(item)
    }

    private fun confirmDeletePlace() {
        AlertDialog.Builder(this, R.style.AppTheme_Dialog)
            .setTitle("Удалить место?")
            .setPositiveButton("Да") { _, _ -> mainScope.launch(Dispatchers.IO) { ConfirmDeletePlaceWork(this@MainActivity).run() } }
            .setNegativeButton("Отмена", null)
            .show()
    }

    private fun showLoginDialog() {
        val b = AlertDialog.Builder(this, R.style.AppTheme_Dialog).setTitle("Вход в систему")
        val l = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(60, 20, 60, 10)
        }
        // Both fields must be non-empty after trimming; the neutral button sends the same request
        // with isRegistration set to true.
        val em = EditText(this).apply { hint = "Ваш никнейм"; setSingleLine(true) }
        val ps = EditText(this).apply { hint = "Пароль"; transformationMethod = PasswordTransformationMethod.getInstance() }
        l.addView(em)
        l.addView(ps)
        b.setView(l)

        b.setPositiveButton("Войти") { _, _ ->
            val email = em.text.toString().trim()
            val pass = ps.text.toString().trim()
            if (email.isNotEmpty() && pass.isNotEmpty()) performLogin(email, pass, false)
        }
        b.setNeutralButton("Регистрация") { _, _ ->
            val email = em.text.toString().trim()
            val pass = ps.text.toString().trim()
            if (email.isNotEmpty() && pass.isNotEmpty()) performLogin(email, pass, true)
        }
        b.setNegativeButton("Отмена", null).show()
    }

    private fun performLogin(email: String, pass: String, isRegistration: Boolean) {
        mainScope.launch {
            try {
                val localId = prefs.userId
                // The local user id goes with the credentials, along with the device UUID and
                // model.
                val response = apiService.loginUser(LoginRequest(email, pass, localId, isRegistration, prefs.getDeviceUuid(), Build.MODEL))

                if (response.isSuccessful && response.body() != null) {
                    val body = response.body()!!
                    val serverUserId = body.user_id
                    val token = body.token

                    if (token != null) {
                        prefs.apiToken = token
                    }

                    withContext(Dispatchers.IO) {
                        // Runs before prefs.userId changes, so the local id is still stored when
                        // PerformLoginReassign is called with the server id.
                        PerformLoginReassign(this@MainActivity, serverUserId).run()
                    }

                    prefs.userId = serverUserId
                    prefs.userEmail = email

                    // Registers and seeds under the new id, then refreshes the menu and grid and
                    // syncs.
                    initializeNewUser(serverUserId)
                    invalidateOptionsMenu()
                    showPlacesGrid()
                    fullSync()
                } else {
                    val errorBody = response.errorBody()?.string()
                    // Shows the error body's "message" field; a missing body or bad JSON throws
                    // inside the try and falls back to the generic text.
                    val msg = try { JSONObject(errorBody!!).getString("message") } catch (e: Exception) { "Ошибка" }
                    Toast.makeText(this@MainActivity, msg, Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                Log.e("Auth", "Detail: ${e.message}")
                // Network or parsing failures end here: the detail is logged and a generic toast
                // is shown.
                Toast.makeText(this@MainActivity, "Ошибка", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun performLogout() {
        AlertDialog.Builder(this, R.style.AppTheme_Dialog)
            .setTitle("Выход из аккаунта")
            .setMessage("Вы уверены? Это удалит все текущие задачи с устройства. В облаке ваши данные останутся в сохранности.")
            .setPositiveButton("Выйти и очистить") { _, _ ->
                mainScope.launch { performLogoutCoroutine() }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    override fun onBackPressed() { if (currentPlaceId != "GRID_MODE") showPlacesGrid() else super.onBackPressed() }
    /**
     * Cancelling the scope stops the sync loop and any pending database or network work.
     */
    override fun onDestroy() { super.onDestroy(); mainScope.cancel() }

    private fun showAboutDialog() {
        mainScope.launch(Dispatchers.IO) {
            val all = db.taskDao().getAllTasksImmediate()
            // Counts every stored row, soft-deleted ones included: five rows with two done give 5
            // and 2.
            val total = all.size; val done = all.count { it.is_done == 1 }
            withContext(Dispatchers.Main) { showAboutStatsDialog(total, done) }
        }
    }
}
