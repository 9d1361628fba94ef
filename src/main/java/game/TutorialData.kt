/*
 * Loads the per-page settings of one level's tutorial from a bundled SQLite database and works out
 * the screen box for a tutorial button around the game board. The constructor opens the database
 * on a single-thread coroutine dispatcher and blocks until it is open. loadTutorialDataAsync runs
 * on that same thread, clears every per-page list and refills them from rows ordered by page, so
 * position i in each list describes the same row. Callers must await the returned Deferred before
 * reading the lists or calling layoutButton, which reads positions and writes its result into one
 * shared buttonBounds.
 */
package game

import android.content.Context
import android.content.res.Resources
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.analytics.Logging
import app.analytics.SlowCallLogger
import app.database.AssetDatabaseHelper
import app.deviceinfo.DeviceUtils
import app.graphics.Rect2
import app.log.LogPriority
import com.talderix.MyFatalException
import com.talderix.easysudokuclassic.BuildConfig
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import sudoku.NumLock
import sudoku.PendingMode

class TutorialData(context: Context) {

    /**
     * ボタンの配置方法
     *
     * CENTER ... 画面中央
     * NUM_KEY_HIGH  ... 数字キーのやや上側
     * NUM_KEY ... 数字キーの下側
     * BOARD_WIDE ...ボードの上下真ん中
     * BOARD ... ボードの上下左右の隅
     */
    enum class ButtonLayout {
        CENTER,NUM_KEY_HIGH,NUM_KEY,BOARD_WIDE,BOARD;

        companion object {
            /**
             * Maps the stored integer by declaration order, e.g. 0 is CENTER and 3 is BOARD_WIDE;
             * any value outside 0..4 throws ArrayIndexOutOfBoundsException.
             */
            fun fromOrdinal(ordinal: Int): ButtonLayout{
                return ButtonLayout.values()[ordinal]
            }
        }
    }

    /**
     * Backed by one thread, so the database open and every load run one at a time, in the order
     * they were started.
     */
    private val dispatcher : ExecutorCoroutineDispatcher
    private val database: SQLiteDatabase

    //buttonLayout
    val buttonBounds: Rect2

    //設定対象のデータ(チュートリアルページ数の分だけ配列に入っている)
    val positions: MutableList<ButtonLayout>
    /**
     * Holds string resource ids looked up by name at load time; Resources.getIdentifier yields 0
     * when no resource has that name.
     */
    val ordinalIdResIds : MutableList<Int>
    /**
     * This and the other ByteArray? lists keep each row's blob as the cursor returns it.
     */
    val nakedCellIndexes: MutableList<ByteArray?>
    val markedCellIndexes1 : MutableList<ByteArray?>
    val markedCellIndexes2 : MutableList<ByteArray?>
    val markedCellIndexes3 : MutableList<ByteArray?>
    val markedCellIndexes4 : MutableList<ByteArray?>
    val pointedCellIndexes : MutableList<ByteArray?>
    val handedCellIndexes : MutableList<ByteArray?>
    val checkedIndexes : MutableList<Int>
    val checkedNumbers : MutableList<Int>
    val assignIndexes : MutableList<ByteArray?>
    val assignedNumbers : MutableList<Int>
    val assignedPending : MutableList<ByteArray?>
    val nextAble : MutableList<Boolean>
    /**
     * One value for the whole level, not a list: each row overwrites it, so after a load it holds
     * the value from the highest page.
     */
    var forceNumLockMode : NumLock = NumLock.OFF
    val forcePendingMode : MutableList<PendingMode?>
    val doAutoPencilmark : MutableList<Boolean>
    val undoTimes :  MutableList<Int>

    val numKeyVisible : MutableList<Boolean>
    val buttonPencilVisible : MutableList<Boolean>
    val buttonNumLockVisible : MutableList<Boolean>
    val buttonAutoPencilmarkVisible : MutableList<Boolean>
    val buttonCheckMistakeVisible : MutableList<Boolean>
    val buttonMarkerVisible : MutableList<Boolean>
    val buttonTechniqueHintVisible : MutableList<Boolean>

    val boardAble : MutableList<Boolean>
    val numKeyAble : MutableList<Boolean>
    val buttonPencilAble : MutableList<Boolean>
    val buttonNumLockAble : MutableList<Boolean>
    val buttonMarkerAble : MutableList<Boolean>

    //最終ページ番号
    var lastPage : Int = 0

    companion object {
        /**
         * Asset path built with the platform separator, giving sqlite/tutorialData.zip on Android.
         */
        private val DB_PATH = "sqlite"+ File.separator+"tutorialData.zip"
    }

    private fun logMessage(message: String) {
        Logging.logMessage(LogPriority.INFO, "TutorialData", message)
    }

    /**
     * データベースを閉じる。
     */
    fun close() {
        logMessage("onDestroy db.close")
        // The dispatcher is left running here; only the database handle is closed.
        database.close()
    }

    //{データベースのzlibを読み込みテーブルを作成する}
    init{
        // The database open starts on the worker thread before the lists are allocated, so the two
        // overlap.
        val executor = Executors.newSingleThreadExecutor()
        dispatcher = executor.asCoroutineDispatcher()
        val startTime = System.nanoTime()
        val databaseDeferred = CoroutineScope(dispatcher).async {
            AssetDatabaseHelper(context, "tutorialData.db", 2056,
                DB_PATH
            ).readableDatabase
        }

        // A single instance reused and overwritten by every layoutButton call.
        buttonBounds = Rect2()

        //初期設定
        positions = ArrayList <ButtonLayout>(15)
        ordinalIdResIds = ArrayList<Int>(15)
        nakedCellIndexes = ArrayList<ByteArray?>(15)
        markedCellIndexes1 = ArrayList<ByteArray?>(15)
        markedCellIndexes2 = ArrayList<ByteArray?>(15)
        markedCellIndexes3 = ArrayList<ByteArray?>(15)
        markedCellIndexes4 = ArrayList<ByteArray?>(15)
        pointedCellIndexes = ArrayList<ByteArray?>(15)
        handedCellIndexes = ArrayList<ByteArray?>(15)
        checkedIndexes = ArrayList<Int>(15)
        checkedNumbers = ArrayList<Int>(15)
        assignIndexes = ArrayList<ByteArray?>(15)
        assignedNumbers = ArrayList<Int>(15)
        assignedPending = ArrayList<ByteArray?>(15)
        nextAble= ArrayList<Boolean>(15)
        forceNumLockMode = NumLock.OFF
        forcePendingMode = ArrayList <PendingMode?>(15)
        doAutoPencilmark= ArrayList<Boolean>(15)
        undoTimes =  ArrayList<Int>(15)
        numKeyVisible= ArrayList<Boolean>(15)
        buttonPencilVisible= ArrayList<Boolean>(15)
        buttonNumLockVisible= ArrayList<Boolean>(15)
        buttonAutoPencilmarkVisible= ArrayList<Boolean>(15)
        buttonCheckMistakeVisible= ArrayList<Boolean>(15)
        buttonMarkerVisible= ArrayList<Boolean>(15)
        buttonTechniqueHintVisible= ArrayList<Boolean>(15)
        boardAble= ArrayList <Boolean>(15)
        numKeyAble = ArrayList<Boolean>(15)
        buttonPencilAble= ArrayList<Boolean>(15)
        buttonNumLockAble= ArrayList <Boolean>(15)
        buttonMarkerAble= ArrayList<Boolean>(15)

        // Blocks the constructing thread until the open finishes; an exception from the open is
        // rethrown here and the constructor fails.
        database = runBlocking {
            databaseDeferred.await()
        }

        val endTime = System.nanoTime()
        // Nanoseconds to whole milliseconds, e.g. 45,000,000 ns becomes 45 ms.
        val elapsedTime= (endTime-startTime)/ 1000000
        logMessage("init END:" + elapsedTime+"ms     "+DeviceUtils.getCurrentThreadName())
        // A slow-call report with the elapsed time is sent only when construction ran on the main
        // thread.
        if(DeviceUtils.isOnMainThread()){
            SlowCallLogger.reportSlowCall(TutorialData::class.java,elapsedTime,"TutorialData init called in the main thread. If this is called, change the initialization process.")
        }
    }

    /**
     * 指定のレベル{ordinalId}のチュートリアル{page}のデータをロードする
     */
    @Synchronized
    fun loadTutorialDataAsync(context: Context, ordinalId: Int, checkLastPageFlag:Boolean):Deferred<Unit> {
        // @Synchronized covers only creating the Deferred; the body runs later on the single
        // worker thread. Because the lists are cleared first, a reader that does not await may see
        // them empty or partly filled.
        return CoroutineScope(dispatcher).async {
            //初期設定
            positions.clear()
            ordinalIdResIds.clear()
            nakedCellIndexes.clear()
            markedCellIndexes1.clear()
            markedCellIndexes2.clear()
            markedCellIndexes3.clear()
            markedCellIndexes4.clear()
            pointedCellIndexes.clear()
            handedCellIndexes.clear()
            checkedIndexes.clear()
            checkedNumbers.clear()
            assignIndexes.clear()
            assignedNumbers.clear()
            assignedPending.clear()
            nextAble.clear()
            forcePendingMode.clear()
            doAutoPencilmark.clear()
            undoTimes .clear()
            numKeyVisible.clear()
            buttonPencilVisible.clear()
            buttonNumLockVisible.clear()
            buttonAutoPencilmarkVisible.clear()
            buttonCheckMistakeVisible.clear()
            buttonMarkerVisible.clear()
            buttonTechniqueHintVisible.clear()
            boardAble.clear()
            numKeyAble.clear()
            buttonPencilAble.clear()
            buttonNumLockAble.clear()
            buttonMarkerAble.clear()

            //デフォルトの最終ページインデックスを-1
            lastPage = -1

            //データをDBから取得
            var cursor: Cursor? = null
            // lastPage is -1 at this point, which the check after the loop uses to spot a missing
            // last page.
            try {

                // The column order of this select fixes the cursor indexes read below: 0
                // ordinalId, 1 page, 2 balloonPosition, 3 to 9 the cell blobs, up to 32
                // lastPageOfTechHintTutorial. ordinalId is formatted straight into the SQL as an
                // integer, and ORDER BY page keeps list order equal to page order.
                cursor =
                    database.rawQuery(
                        String.format(
                            "SELECT %s FROM %s WHERE %s = %s ORDER BY %s ASC",
                            "ordinalId , page , balloonPosition , nakedCellIndexes , markedCellIndexes1 , markedCellIndexes2 , markedCellIndexes3 , markedCellIndexes4 , pointedCellIndexes , handedCellIndexes , checkedIndex , checkedNumber , assignIndex , assignedNumber , assignedPending , nextAble , forceNumLockMode , forcePendingMode , doAutoPencilmark , undoTimes , numKeyVisible , buttonPencilVisible , buttonNumLockVisible , buttonAutoPencilmarkVisible , buttonCheckMistakeVisible , buttonMarkerVisible , buttonTechniqueHintVisible , boardAble , numKeyAble , buttonPencilAble , buttonNumLockAble , buttonMarkerAble , lastPageOfTechHintTutorial",
                            "tutorial_data_table",
                            "ordinalId", ordinalId,
                            "page"
                        ),null)

                val res: Resources = context.getResources()
                val packageName = context.getPackageName()

                // One pass per row; list position counts rows from 0, while page is whatever the
                // row stores.
                while (cursor!!.moveToNext()) {
                    val page = cursor.getInt(1)

                    //個別
                    positions.add(ButtonLayout.fromOrdinal(cursor.getInt(2)))
                    // E.g. ordinalId 3 and page 2 look up the string resource named
                    // app_game_level_ordinal_id3_2.
                    ordinalIdResIds.add(res.getIdentifier("app_game_level_ordinal_id" + ordinalId+"_"+page,"string", packageName))
                    nakedCellIndexes.add(cursor.getBlob(3))
                    markedCellIndexes1.add(cursor.getBlob(4))
                    markedCellIndexes2.add(cursor.getBlob(5))
                    markedCellIndexes3.add(cursor.getBlob(6))
                    markedCellIndexes4.add(cursor.getBlob(7))
                    pointedCellIndexes.add(cursor.getBlob(8))
                    handedCellIndexes.add(cursor.getBlob(9))
                    checkedIndexes.add(cursor.getInt(10))
                    checkedNumbers.add(cursor.getInt(11))
                    assignIndexes.add(cursor.getBlob(12))
                    assignedNumbers.add(cursor.getInt(13))
                    assignedPending.add(cursor.getBlob(14))
                    // Flags count as true only when the stored integer is exactly 1; 0, 2 or any
                    // other value is false.
                    nextAble.add(cursor.getInt(15) ==1)
                    // An unrecognized code falls back to NumLock.OFF, while forcePendingMode on
                    // the next line keeps a null in its list.
                    forceNumLockMode = NumLock.fromCode(cursor.getInt(16)) ?: NumLock.OFF
                    forcePendingMode.add(PendingMode.fromCode(cursor.getInt(17)))
                    doAutoPencilmark.add(cursor.getInt(18) ==1)
                    undoTimes.add(cursor.getInt(19))
                    numKeyVisible.add(cursor.getInt(20) ==1)
                    buttonPencilVisible.add(cursor.getInt(21)==1)
                    buttonNumLockVisible.add(cursor.getInt(22)==1)
                    buttonAutoPencilmarkVisible.add(cursor.getInt(23)==1)
                    buttonCheckMistakeVisible.add(cursor.getInt(24)==1)
                    buttonMarkerVisible.add(cursor.getInt(25)==1)
                    buttonTechniqueHintVisible.add(cursor.getInt(26)==1)
                    boardAble.add(cursor.getInt(27)==1)
                    numKeyAble.add(cursor.getInt(28)==1)
                    buttonPencilAble.add(cursor.getInt(29)==1)
                    buttonNumLockAble.add(cursor.getInt(30)==1)
                    buttonMarkerAble.add(cursor.getInt(31)==1)

                    // With the flag set, lastPage becomes the page of the last row whose column 32
                    // is 1, because later rows overwrite earlier ones. Without it, lastPage is the
                    // page of the final row, which is the highest page because of the ordering.
                    if(checkLastPageFlag){
                        val lastPageOfTechHintTutorial = cursor.getInt(32)
                        if (lastPageOfTechHintTutorial==1){
                            lastPage = page
                        }
                    }else{
                        // デフォルトは「ページ最後」を最終ページとする
                        lastPage = page
                    }
                }

                // 最終ページが見つからない場合、「ページ最後」を最終ページとする
                if (lastPage == -1) {
                    // Falls back to the row count minus one, e.g. 3 rows give 2 and no rows give
                    // -1. The error is logged, and it is thrown only in debug builds, where it
                    // completes the Deferred exceptionally.
                    lastPage = ordinalIdResIds.size - 1
                    val fatalException = MyFatalException("loadTutorialData ERROR lastPage==0 !! ordinalId:" + ordinalId)
                    Logging.logThrowable(fatalException)
                    if (BuildConfig.DEBUG) {
                        throw fatalException
                    }
                }
            } finally {
                // Closes the cursor even when the query, a read or the debug throw fails.
                cursor?.close()
            }
        }
    }

    /**
     * ボタンのレイアウト
     *       [cellIndex]を標的に[ボタン]の座標を決める。
     */
    fun layoutButton(index:Int, screenWidth:Int, screenHeight:Int, gameBoard: GameBoard, cellIndex:Int): Rect2 {

        val boardLeft = gameBoard.boardLeft
        val boardTop = gameBoard.boardTop
        val boardRight = gameBoard.boardRight
        val boardBottom = gameBoard.boardBottom

        val totalWidth = boardRight - boardLeft
        // Cell size is board width over gameBoard.size, e.g. 900 wide with size 9 gives 100.
        val cellWidth = totalWidth / gameBoard.size

        // Height is boardTop minus boardBottom and boxes below grow upward from boardBottom, so
        // this layout treats top as the larger y.
        val totalHeight = boardTop-boardBottom
        val cellHeight = totalHeight / gameBoard.size

        // Row-major split of the cell index, e.g. 40 on a size-9 board is row 4, column 4.
        val row = cellIndex / gameBoard.size
        val column = cellIndex % gameBoard.size

        // Only a strictly taller screen counts as portrait; a square screen takes the landscape
        // branch.
        if (screenWidth < screenHeight) {
            //縦に長いスマホの場合
            when(positions[index]!!){
                // Full screen width, from boardBottom up six cells, e.g. 600 high with 100-unit
                // cells.
                ButtonLayout.CENTER->{
                    //中央
                    buttonBounds.left = 0f
                    buttonBounds.right = screenWidth.toFloat()
                    buttonBounds.top = boardBottom+cellHeight*6
                    buttonBounds.bottom = boardBottom
                }
                // Full width from y 0 up to 1.5 cells above boardBottom, so the box also covers
                // the board's lowest 1.5 cell heights.
                ButtonLayout.NUM_KEY_HIGH->{
                    //数字キー上
                    buttonBounds.left = 0f
                    buttonBounds.right = screenWidth.toFloat()
                    buttonBounds.top = boardBottom+cellHeight*1.5f
                    buttonBounds.bottom = 0f

                }
                // Full width from y 0 up to boardBottom, so nothing of the box lies over the
                // board.
                ButtonLayout.NUM_KEY->{
                    //数字キー上
                    buttonBounds.left = 0f
                    buttonBounds.right = screenWidth.toFloat()
                    buttonBounds.top = boardBottom
                    buttonBounds.bottom = 0f
                }
                ButtonLayout.BOARD_WIDE->{
                    //上下真ん中
                    buttonBounds.left = 0f
                    buttonBounds.right = screenWidth.toFloat()
                    buttonBounds.top = boardBottom+cellHeight*6.5f
                    buttonBounds.bottom = boardBottom
                }
                // Integer halving puts rows 0 to 4 of a 9-row board in the band five cells up from
                // boardBottom, and rows 5 to 8 in the band five cells down from boardTop.
                ButtonLayout.BOARD->{
                    //ボード隅
                    if(row<=gameBoard.size/2){
                        buttonBounds.top = boardBottom+cellHeight*5
                        buttonBounds.bottom = boardBottom

                    }else{
                        buttonBounds.top = boardTop
                        buttonBounds.bottom = boardTop-cellHeight*5

                    }
                    // Columns 0 to 4 of size 9 get a box from three cells right of boardLeft to
                    // the screen's right edge; columns 5 to 8 get one from the screen's left edge
                    // to three cells left of boardRight.
                    if(column<=gameBoard.size/2){
                        buttonBounds.left = boardLeft + cellWidth * 3
                        buttonBounds.right = screenWidth.toFloat()

                    }else{
                        buttonBounds.left = 0f
                        buttonBounds.right = boardRight -cellWidth*3

                    }
                }
            }
        } else {
            //横に長いスマホの場合
            when(positions[index]!!){
                // Centered on the screen at the board's width, e.g. screen 1600 and board 900 give
                // left 350 and right 1250; it starts two cells below boardTop and is five cells
                // high.
                ButtonLayout.CENTER->{
                    //中央
                    buttonBounds.left = (screenWidth-totalWidth)/2f
                    buttonBounds.right  = screenWidth-(screenWidth-totalWidth)/2f
                    buttonBounds.top = boardTop-2f*cellHeight
                    buttonBounds.bottom = buttonBounds.top-5f*cellHeight
                }
                // Both number-key layouts share one box: the board's full height, from 3% of a
                // cell left of boardRight to the screen's right edge.
                ButtonLayout.NUM_KEY_HIGH, ButtonLayout.NUM_KEY ->{
                    //中央右
                    buttonBounds.top = boardTop
                    buttonBounds.bottom  = boardBottom
                    buttonBounds.left = boardRight - cellWidth*0.03f
                    buttonBounds.right = screenWidth.toFloat()

                }
                // The board's width, inset by 1.5 cells at both top and bottom.
                ButtonLayout.BOARD_WIDE->{
                    //上下真ん中
                    buttonBounds.left = boardLeft
                    buttonBounds.right = boardRight
                    buttonBounds.top = boardTop-cellHeight*1.5f
                    buttonBounds.bottom = boardBottom+cellHeight*1.5f

                }
                // Vertical choice matches the portrait BOARD case, with the same five-cell bands.
                ButtonLayout.BOARD->{
                    //ボード隅
                    if(row<=gameBoard.size/2){
                        buttonBounds.top = boardBottom+cellHeight*5
                        buttonBounds.bottom = boardBottom

                    }else{
                        buttonBounds.top = boardTop
                        buttonBounds.bottom = boardTop-cellHeight*5

                    }
                    // Columns up to size/2 get the board's rightmost five columns; later columns
                    // get a box from the screen's left edge to five cells right of boardLeft.
                    if(column<=gameBoard.size/2){
                        buttonBounds.left = boardRight - cellWidth * 5
                        buttonBounds.right = boardRight
                    }else{
                        buttonBounds.left = 0f
                        buttonBounds.right = boardLeft + cellWidth * 5

                    }
                }

            }
        }
        // Every branch sets all four edges before returning the shared instance, which the next
        // call overwrites; callers that keep a result across calls need their own copy.
        return buttonBounds
    }
}
