/*
 * Tests AccessibleCoronaActivity under Robolectric by playing it as a user would. Each test calls
 * start() to launch it from the launcher intent and stores the instance in the activity field,
 * which every helper then uses. Input is synthetic MotionEvents and back-key events. The checks
 * read what the shadow TextToSpeech spoke, what the "xq_save" preferences hold and what BoardView
 * draws into a bitmap. Game states are set up by writing a save with save() and swapReady(), then
 * opening it through the main menu with load().
 */
package com.drarolix.xiaoqmatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Drives the app as a player does: launcher start, gestures, and what it speaks, shows and saves. */
@RunWith(RobolectricTestRunner.class)
public class AccessibleCoronaActivityTest {
    // Items 0..4 of the 糖果系列: 糖果 软糖 棒棒糖 巧克力 棉花糖. Rows top to bottom.
    private static final String BOARD = "0123 1234 0040 2301";
    /**
     * The exact line spoken whenever the main menu opens; the back-key test compares the last
     * utterance against it.
     */
    private static final String MENU = "主菜单，开始新游戏。单指上下左右滑动切换菜单，单指双击进入。";

    /**
     * Set by start() and replaced on each call, so start() must run before any other helper.
     */
    private AccessibleCoronaActivity activity;

    // Android starts the app from its launcher entry and the main menu shows and is spoken.
    @Test
    public void launcherEntryShowsAndSpeaksTheMainMenu() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher intent must resolve to this activity, since start() relies on that intent.
        assertEquals(AccessibleCoronaActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("无障碍消消乐", context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        start();
        List<String> texts = new ArrayList<>();
        // The tree is walked depth-first from the content root, so the list follows the layout
        // order of the menu.
        for (View view : views()) if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        assertEquals(List.of("无障碍消消乐", "开始新游戏", "读取存档", "游戏帮助", "退出游戏"), texts);
        // After init and the 1100 ms idle in start(), the menu line must be the only thing spoken.
        assertEquals(List.of(MENU), spoken());
    }

    @Test
    public void menuSwipesWrapAndATapRepeatsTheItem() {
        start();
        // A right swipe moves forward from 开始新游戏 to 读取存档, and an up swipe moves back.
        swipe(100, 0);
        assertEquals("读取存档", last());
        swipe(0, -100);
        assertEquals("开始新游戏", last());
        // From the first item, going back wraps to the last item, 退出游戏.
        swipe(-100, 10); // a left swipe that drifts down still goes back
        assertEquals("退出游戏", last());
        // From the last item, a down swipe wraps forward to the first.
        swipe(0, 100);
        assertEquals("开始新游戏", last());
        swipe(-100, 0);
        // Only utterances spoken after this index are compared, so the single tap must repeat the
        // current item and say nothing else.
        int before = spoken().size();
        singleTap();
        assertEquals(List.of("退出游戏"), spoken().subList(before, spoken().size()));
    }

    @Test
    public void newGameWelcomesToLevelOneOnAFourByFourBoard() throws Exception {
        // With seed 253 initGrid's column fix meets two equal items on its left; seed 24 deals a
        // board with no legal swap. Each board still starts with no run and with a swap to hint at.
        for (long seed : new long[] {253, 24}) {
            start();
            // The private random field is replaced before the double tap starts the game, so the
            // deal for each seed is the same on every run.
            Field random = AccessibleCoronaActivity.class.getDeclaredField("random");
            random.setAccessible(true);
            random.set(activity, new Random(seed));
            doubleTap();
            idle(1000);
            assertTrue(last(), last().matches("欢迎来到无障碍消消乐，第1关，糖果系列。4乘4棋盘。通关目标为在30步内获得100分。"
                    + "第1列第1行，(糖果|软糖|棒棒糖|巧克力|棉花糖)，未选中。提示：.*"));
            // A two-finger hold saves the game, which is how the dealt grid gets into the
            // preferences for the checks below.
            twoFinger(1000);
            String[] grid = prefs().getString("grid", "").split(",");
            assertEquals(16, grid.length);
            for (int i = 0; i < 16; i++) {
                assertTrue(grid[i], grid[i].matches("[0-4]"));
                // A row run needs column 0 or 1 so that i+2 stays in the row; for example, i = 1
                // checks cells 1, 2 and 3.
                boolean rowRun = i % 4 < 2 && grid[i].equals(grid[i + 1]) && grid[i].equals(grid[i + 2]);
                // A column run needs row 0 or 1, so i+8 is at most 15.
                boolean columnRun = i < 8 && grid[i].equals(grid[i + 4]) && grid[i].equals(grid[i + 8]);
                assertFalse(seed + ": " + String.join(",", grid), rowRun || columnRun);
            }
            hold();
            assertTrue(last(), last().contains("我来看看~ 你可以先把光标移到"));
        }
    }

    @Test
    public void helpSpeaksTheHelpText() {
        start();
        // Two right swipes reach the third item, 游戏帮助.
        swipe(100, 0);
        swipe(100, 0);
        doubleTap();
        assertTrue(last(), last().startsWith("游戏帮助。主菜单中单指滑动切换菜单，双击进入。"));
    }

    @Test
    public void exitFinishesTheActivity() {
        start();
        // Going back from the first item wraps to 退出游戏.
        swipe(-100, 0);
        doubleTap();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backInTheGameOpensTheMenuAndBackInTheMenuFinishes() {
        start();
        doubleTap();
        idle(1000);
        // Back in the game returns to the main menu; the 600 ms idle lets the menu line be spoken,
        // and its items must be on screen again.
        back();
        idle(600);
        assertEquals(MENU, last());
        assertTrue(views().stream().anyMatch(v -> v instanceof TextView && "读取存档".contentEquals(((TextView) v).getText())));
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void swipesMoveTheCursorAndStayAtTheEdge() {
        start();
        // With no cursor keys in the save, the cursor starts at column 1, row 1.
        load(save(BOARD));
        // Speech is 1-based, column before row: cell (0,1) of BOARD holds item 1, 软糖.
        swipe(100, 0);
        assertEquals("第2列第1行，软糖，未选中", last());
        // An up swipe on the top row leaves the cursor where it is.
        swipe(0, -100);
        assertEquals("第2列第1行，软糖，未选中", last());
        // Cell (1,1) of "1234" holds item 2, 棒棒糖.
        swipe(0, 100);
        assertEquals("第2列第2行，棒棒糖，未选中", last());
    }

    @Test
    public void singleTapSpeaksTheScore() {
        start();
        load(save(BOARD).putInt("score", 40).putInt("movesLeft", 12));
        singleTap();
        // The remaining gap is the target minus the score: 100 − 40 = 60.
        assertEquals("当前第1关，得分40分，目标分数100分，还差60分，剩余步数12步。", last());
    }

    @Test
    public void doubleTapsSelectCancelRefuseFarCellsAndSwapBackWithoutARun() {
        start();
        load(save(BOARD));
        // The first double tap selects the cell under the cursor and the second one cancels the
        // selection.
        doubleTap();
        assertTrue(last(), last().startsWith("已选中第1列第1行的糖果，"));
        doubleTap();
        assertEquals("已取消选择第1列第1行的糖果。", last());
        doubleTap();
        swipe(100, 0);
        swipe(100, 0);
        // Column 3 is two cells away from the selected column 1, so the swap is refused and the
        // selection dropped.
        doubleTap();
        assertEquals("距离太远，只能与相邻元素交换。请重新选择。", last());
        // Moving left and back again re-reads the cell, showing the cursor still on column 3 and
        // nothing selected.
        assertEquals("第3列第1行，棒棒糖，未选中", positionAfter(-100));
        doubleTap();
        swipe(-100, 0);
        // Swapping 棒棒糖 and 软糖 in row 1 gives columns 2,2,0,3 and 1,3,4,0, which hold no run, so
        // the swap is undone.
        doubleTap();
        assertEquals("交换无效，未形成可消除的组合。", last());
        assertEquals("第2列第1行，软糖，未选中", positionAfter(-100));
        twoFinger(1000);
        // A refused swap costs no move, and the saved grid is still BOARD; the regex puts a comma
        // between each pair of digits.
        assertEquals(30, prefs().getInt("movesLeft", 0));
        assertEquals(BOARD.replace(" ", "").replaceAll("(?<=.)(?=.)", ","), prefs().getString("grid", ""));
    }

    @Test
    public void aSwapThatFormsARunClearsScoresCostsAMoveAndCascades() {
        start();
        // Swapping (1,0) and (1,1) clears column 1's run of 糖果; the 棒棒糖 above drops into row 4's run.
        load(swapReady(save("3241 0134 4013 2024"), 1, 0, 1, 1));
        doubleTap();
        // Three cells cleared give 15, that is 5 points a cell.
        assertEquals("消除成功，得分15，当前总分15", last());
        idle(300);
        assertTrue(last(), last().startsWith("消除成功，2连消，得分"));
        int gain = Integer.parseInt(last().replaceAll(".*得分(\\d+)，.*", "$1"));
        // The refill is not fixed, so the cascade is checked only for a lower bound and a multiple
        // of ten.
        assertTrue(last(), gain >= 30 && gain % 10 == 0);
        idle(3000);
        singleTap();
        // The whole cascade costs a single move: 30 becomes 29.
        assertTrue(last(), last().endsWith("剩余步数29步。"));
    }

    @Test
    public void crossingRunsCountEachCellOnce() {
        start();
        // The swap turns row 3 into 0004 and column 3 into 0,0,0,1; the two runs share cell (2,2),
        // so 3 + 3 − 1 = 5 cells give 25.
        load(swapReady(save("1203 3402 0014 2301"), 2, 2, 3, 2));
        doubleTap();
        assertEquals("消除成功，得分25，当前总分25", last());
    }

    @Test
    public void reachingTheTargetCapsTheGainEndsTheLevelAndADoubleTapOpensTheNext() {
        start();
        // Swapping (2,3) and (2,2) makes row 3 糖果 糖果 糖果.
        load(swapReady(save(BOARD), 2, 3, 2, 2).putInt("score", 95));
        doubleTap();
        assertEquals("消除成功，得分5，当前总分100", last());
        idle(3000);
        assertTrue(last(), last().startsWith("第1关完成！得分：100分，最高连消："));
        hold();
        doubleTap();
        idle(1000);
        // Level 2 moves to a 6-by-6 board with a 200-point target.
        assertTrue(last(), last().contains("第2关，服装系列。6乘6棋盘。通关目标为在30步内获得200分。"));
    }

    @Test
    public void runningOutOfMovesFailsAndADoubleTapRestartsLevelOne() {
        start();
        // The last move is spent at level 3 and 15 points fall short of the target, so the level
        // fails and the game restarts from level 1, not level 3.
        load(swapReady(save(BOARD), 2, 3, 2, 2).putInt("level", 3).putInt("movesLeft", 1));
        doubleTap();
        idle(3000);
        assertTrue(last(), last().startsWith("挑战失败，当前得分"));
        doubleTap();
        assertEquals("游戏重新开始。", last());
        idle(1000);
        assertTrue(last(), last().contains("第1关，糖果系列。4乘4棋盘。"));
    }

    @Test
    public void holdCallsTheGuideWithAndWithoutASelection() {
        start();
        load(save(BOARD).putInt("score", 60));
        hold();
        assertTrue(last(), last().matches("呼叫指导员，扣除(\\d+)分。我来看看~ 你可以先把光标移到第3列第3行的棉花糖，"
                + "然后移到第3列第4行双击交换，这样交换能消掉4个棉花糖，赚大了！"));
        // The deduction is read from the spoken line and must be between 5 and 50; the score shown
        // afterwards is 60 minus that amount.
        int deducted = Integer.parseInt(last().replaceAll("呼叫指导员，扣除(\\d+)分。.*", "$1"));
        assertTrue(deducted >= 5 && deducted <= 50);
        singleTap();
        assertTrue(last(), last().startsWith("当前第1关，得分" + (60 - deducted) + "分，"));
        // Selects the 糖果 at (0,0); no swap next to it forms a run, so the guide suggests
        // cancelling.
        doubleTap();
        hold();
        assertTrue(last(), last().endsWith("你已经选中了第1列第1行的糖果，但这个元素附近暂时没有可消除的交换，可以双击取消后重新选择。"));
        doubleTap();
        swipe(0, 100);
        swipe(0, 100);
        swipe(100, 0);
        swipe(100, 0);
        swipe(100, 0);
        // Cancels the selection, moves to (2,3) and selects it. Swapping that 糖果 with the 棉花糖 at
        // (2,2) turns row 3 into 0004, a run of three 糖果.
        doubleTap();
        hold();
        assertTrue(last(), last().endsWith("你已经选中第4列第3行的糖果，现在移到第3列第3行双击交换，这样就能消掉3个糖果啦！"));
    }

    @Test
    public void twoFingerHoldSavesTheGame() {
        start();
        load(save(BOARD).putInt("score", 20).putInt("movesLeft", 25).putInt("maxCombo", 2));
        // This selects (0,1) and then moves the cursor to (1,2), so the save records cursor 1,2
        // and selection 0,1.
        swipe(100, 0);
        doubleTap();
        swipe(100, 0);
        swipe(0, 100);
        twoFinger(1000);
        assertEquals("保存成功，游戏已保存。", last());
        SharedPreferences prefs = prefs();
        assertEquals(List.of(1, 4, 1, 2, 0, 1, 25, 20, 2), List.of(prefs.getInt("level", 0), prefs.getInt("gridSize", 0),
                prefs.getInt("cursorRow", 0), prefs.getInt("cursorCol", 0), prefs.getInt("selectedRow", 0),
                prefs.getInt("selectedCol", 0), prefs.getInt("movesLeft", 0), prefs.getInt("score", 0), prefs.getInt("maxCombo", 0)));
        // Saving leaves the grid as BOARD, written back with commas.
        assertEquals("0,1,2,3,1,2,3,4,0,0,4,0,2,3,0,1", prefs.getString("grid", ""));
    }

    @Test
    public void loadSpeaksTheSaveOrWhyItCannot() {
        start();
        swipe(100, 0);
        // The first right swipe reaches 读取存档. Failed loads keep the menu there, so every later
        // double tap retries the load.
        doubleTap();
        assertEquals("没有找到存档。", last());
        // The gridSize of 3 disagrees with the 16 grid entries, and the load fails.
        save(BOARD).putInt("gridSize", 3).commit();
        doubleTap();
        assertEquals("读取存档失败。", last());
        // A non-digit cell also makes the load fail.
        save("0123 1234 0040 230x").commit();
        doubleTap();
        assertEquals("读取存档失败。", last());
        save(BOARD).putInt("score", 35).putInt("movesLeft", 17).commit();
        doubleTap();
        assertEquals("读取成功。当前第1关，剩余步数17步，已得35分。第1列第1行，糖果，未选中", last());
        // After the cursor moves, one two-finger tap only explains the two-finger gestures. A
        // second tap at once acts as a two-finger double tap and reloads the save, putting the
        // cursor back on column 1.
        swipe(100, 0);
        twoFinger(0);
        assertEquals("双指双击可读取存档，双指长按可保存游戏。", last());
        twoFinger(0);
        assertEquals("读取成功。当前第1关，剩余步数17步，已得35分。第1列第1行，糖果，未选中", last());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theBoardDrawsItsCellsAndTheCursor() {
        start();
        load(save(BOARD).putInt("cursorRow", 1).putInt("cursorCol", 2));
        Bitmap board = drawBoard();
        int cell = cellSize(board, 4);
        // Cell (1,2) is the cursor cell; the point 3 px inside its left edge at mid-height must be
        // white.
        assertEquals(0xffffffff, pixel(board, 4, 1, 2, 3, cell / 2));
        // Cell (1,1) holds item 2 and cell (3,1) holds item 3, so these colours are palette
        // entries 2 and 3 of the refill test.
        assertEquals(0xff78dc78, pixel(board, 4, 1, 1, cell / 5, cell * 17 / 20));
        assertEquals(0xffffd250, pixel(board, 4, 3, 1, cell / 5, cell * 17 / 20));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aClearedColumnDropsInOrderAndRefills() {
        start();
        // Swapping (5,0) and (5,1) clears column 0's bottom three; 软糖, 棒棒糖, 巧克力 drop below three new items.
        load(swapReady(save("134213 241324 312431 023142 034213 403324"), 5, 0, 5, 1));
        doubleTap();
        Bitmap board = drawBoard();
        int cell = cellSize(board, 6);
        List<Integer> palette = List.of(0xffe85050, 0xff50b4ff, 0xff78dc78, 0xffffd250, 0xffc878ff);
        for (int row = 0; row < 6; row++) {
            int colour = pixel(board, 6, row, 0, cell / 5, cell * 17 / 20);
            // For rows 0–2 the colour is compared with itself, so those rows are checked only for
            // being in the palette; rows 3–5 must be entries 1, 2 and 3.
            assertEquals(row < 3 ? colour : palette.get(row - 2), colour);
            assertTrue(palette.contains(colour));
        }
    }

    private void start() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() takes the activity through create, start and resume.
        activity = Robolectric.buildActivity(AccessibleCoronaActivity.class, launch).setup().get();
        // onInit is called by hand with SUCCESS so that the activity treats speech as ready and
        // starts speaking.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Lets the delayed menu announcement run.
        idle(1100);
    }

    private List<String> spoken() {
        // Reads the newest TextToSpeech instance, which is the one created by the latest start().
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    private String last() {
        List<String> spoken = spoken();
        // Throws if nothing has been spoken yet.
        return spoken.get(spoken.size() - 1);
    }

    private static void idle(long millis) {
        // Moves the paused main looper's clock forward and runs everything posted up to then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("xq_save", Context.MODE_PRIVATE);
    }

    /** A save as saveGame writes it: the board's rows, separated by spaces, one digit an item. */
    private SharedPreferences.Editor save(String rows) {
        // For example, "0123 1234" gives gridSize 2 and grid "0,1,2,3,1,2,3,4". Keys left out,
        // such as the cursor or score, are absent from the save.
        return prefs().edit().putBoolean("has", true).putInt("level", 1).putInt("gridSize", rows.split(" ").length)
                .putString("grid", String.join(",", rows.replace(" ", "").split("")));
    }

    /** A save with one cell selected and the cursor on its neighbour, so that a double tap swaps them. */
    private static SharedPreferences.Editor swapReady(SharedPreferences.Editor save, int selectedRow, int selectedCol,
            int cursorRow, int cursorCol) {
        return save.putInt("selectedRow", selectedRow).putInt("selectedCol", selectedCol)
                .putInt("cursorRow", cursorRow).putInt("cursorCol", cursorCol);
    }

    /** Opens the save through 读取存档 in the main menu, and lets the board lay itself out. */
    private void load(SharedPreferences.Editor save) {
        // commit() writes at once, so the load below reads this save.
        save.commit();
        // Assumes the menu is on its first item, as it is right after start(); one right swipe
        // reaches 读取存档.
        swipe(100, 0);
        doubleTap();
        idle(500);
    }

    /**
     * Moves the cursor away and back so that the spoken line describes the cell the cursor started
     * on.
     */
    private String positionAfter(int dx) {
        swipe(dx, 0);
        swipe(-dx, 0);
        return last();
    }

    private void touch(int action, int pointers, float x, float y) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // Each extra pointer sits 150 px to the right of the first, so a two-finger event puts
            // the second finger at x + 150.
            coords[i].x = x + i * 150;
            coords[i].y = y;
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void swipe(float dx, float dy) {
        touch(MotionEvent.ACTION_DOWN, 1, 150, 200);
        // A swipe is a down at (150,200) and an up shifted by dx,dy with no looper time in
        // between; a tap is the zero-length case.
        touch(MotionEvent.ACTION_UP, 1, 150 + dx, 200 + dy);
    }

    private void tap() {
        swipe(0, 0);
    }

    private void doubleTap() {
        // The two taps come with no time between them, well inside the double-tap window.
        tap();
        tap();
    }

    /** A tap counts alone once the double-tap window has passed on the real clock and the looper. */
    private void singleTap() {
        tap();
        try {
            Thread.sleep(460);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        idle(500);
    }

    private void hold() {
        touch(MotionEvent.ACTION_DOWN, 1, 150, 200);
        // 900 ms on the looper clock between down and up makes the press a long press.
        idle(900);
        touch(MotionEvent.ACTION_UP, 1, 150, 200);
    }

    private void twoFinger(long holdMillis) {
        // Puts pointer index 1 into the action's index bits, so POINTER_DOWN and POINTER_UP refer
        // to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(MotionEvent.ACTION_DOWN, 1, 150, 200);
        touch(MotionEvent.ACTION_POINTER_DOWN | second, 2, 150, 200);
        // A hold of 1000 ms saves the game, and 0 ms makes a two-finger tap.
        idle(holdMillis);
        touch(MotionEvent.ACTION_POINTER_UP | second, 2, 150, 200);
        touch(MotionEvent.ACTION_UP, 1, 150, 200);
    }

    private void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private List<View> views() {
        List<View> all = new ArrayList<>();
        // Starts from the content frame, so only the activity's own views are collected.
        collect(activity.findViewById(android.R.id.content), all);
        return all;
    }

    private static void collect(View view, List<View> all) {
        all.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), all);
        }
    }

    private Bitmap drawBoard() {
        // get() throws if no BoardView is on screen, so a game must be showing.
        View board = views().stream().filter(v -> v instanceof AccessibleCoronaActivity.BoardView).findFirst().get();
        // Uses the laid-out size, which is why load() idles so the board can lay itself out before
        // drawing.
        Bitmap bitmap = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
        board.draw(new Canvas(bitmap));
        return bitmap;
    }

    private int dp(int v) {
        // Converts dp to pixels with rounding; at density 1, dp(16) is 16.
        return (int) (v * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** The cell size that BoardView.onDraw lays the board out with. */
    private int cellSize(Bitmap board, int size) {
        // Example: a 320 by 470 view at density 1 gives min(304, 398) / 4 = 76.
        return Math.min(board.getWidth() - dp(16), board.getHeight() - dp(72)) / size;
    }

    private int pixel(Bitmap board, int size, int row, int col, int x, int y) {
        int cell = cellSize(board, size);
        // The board is centred horizontally and starts dp(58) from the top. With width 320, cell
        // 76 and size 4 at density 1, the left edge is 8, so pixel(1,2,3,38) reads x 163, y 172.
        return board.getPixel((board.getWidth() - cell * size) / 2 + col * cell + x, dp(58) + row * cell + y);
    }
}
