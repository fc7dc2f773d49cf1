/*
 * Runs a spoken, gesture-driven match-three game layered over a Corona activity. Once the overlay
 * exists, dispatchTouchEvent sends every touch to either the menu handler or the game handler.
 * Those handlers turn swipes, taps, double taps and long presses into cursor moves, selections,
 * swaps, hints, saves and loads. The board is a square int grid of item indices that all game
 * methods share and that the inner BoardView draws. A valid swap costs a move; clearing, dropping,
 * refilling and delayed cascade checks then repeat until no run remains, and only then is the
 * level end judged. Each state change is announced through speak, while short asset sounds and
 * looping background music accompany the actions.
 */
package com.drarolix.xiaoqmatch;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ansca.corona.CoronaActivity;

import java.util.Random;

public class AccessibleCoronaActivity extends CoronaActivity implements TextToSpeech.OnInitListener {
    /**
     * Full-screen overlay added 500 ms after onCreate; until it exists, dispatchTouchEvent passes
     * touches on to the Corona views.
     */
    private FrameLayout root;
    private BoardView boardView;
    private TextToSpeech tts;
    private MediaPlayer bgm;
    private boolean bgmPausedInBackground = false;
    /**
     * One generator serves board fills, replacement items and the guide's random deduction.
     */
    private final Random random = new Random();

    /**
     * Chooses the touch handler in dispatchTouchEvent; startLevel and loadGameFromSave set it,
     * showMenu clears it.
     */
    private boolean inGame = false;
    private boolean ttsReady = false;
    /**
     * Holds only the latest text requested before the engine was ready; an earlier pending text is
     * overwritten and never spoken.
     */
    private String pendingSpeak = null;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private Runnable longPressRunnable;
    private Runnable twoFingerLongPressRunnable;
    private boolean longPressTriggered = false;
    /**
     * Highest pointer count seen since the last ACTION_DOWN; a value of 2 or more turns the final
     * lift into a multi-finger tap instead of a swipe or single tap.
     */
    private int maxPointersInGesture = 1;
    /**
     * Time of a pending first multi-finger tap; 0 means none is pending.
     */
    private long lastTwoFingerTapTime = 0;
    private long lastThreeFingerTapTime = 0;
    /**
     * Thresholds are raw pixels from MotionEvent, not dp: a lift at most 28 px from the press is a
     * tap, at least 70 px is a swipe, and anything in between does nothing.
     */
    private static final int DOUBLE_MS = 450;
    private static final int SWIPE_MIN = 70;
    private static final int TAP_MOVE = 28;
    private float downX, downY;
    /**
     * Time of a pending first single-finger tap, shared by the menu and game handlers; 0 means
     * none is pending, which also silences the delayed single-tap action.
     */
    private long lastTapTime;

    private int menuIndex = 0;
    private final String[] menuLabels = {"开始新游戏","读取存档","游戏帮助","退出游戏"};

    private int level = 1;
    private int gridSize = 4;
    /**
     * grid[row][col] holds an index into currentItems; -1 marks a cleared cell only between
     * clearing in processMatches and refilling in fillGrid.
     */
    private int[][] grid;
    private int cursorRow = 0;
    private int cursorCol = 0;
    /**
     * Both are -1 when nothing is selected; only selectedRow is tested to find that out.
     */
    private int selectedRow = -1;
    private int selectedCol = -1;
    private int movesLeft = 30;
    private int score = 0;
    private int comboCount = 0;
    private int maxCombo = 0;
    private boolean gameOver = false;
    private String lastSpokenText = "";
    private String[] currentItems;

    /**
     * A cell's fill color is its item index modulo five, so item 0 gets the first entry.
     */
    private final int[] colors = {
            0xffe85050,
            0xff50b4ff,
            0xff78dc78,
            0xffffd250,
            0xffc878ff
    };

    /**
     * Thirty rows of five names; a level uses row (level - 1) % 30, so level 31 starts over at the
     * first row. The row length sets how many distinct items appear on the board.
     */
    private final String[][] seriesItems = {
            // 系列 1-10
            {"糖果","软糖","棒棒糖","巧克力","棉花糖"},
            {"裙子","帽子","鞋子","衬衣","裤子"},
            {"白菜","萝卜","土豆","番茄","黄瓜"},
            {"苹果","香蕉","橙子","葡萄","西瓜"},
            {"小猫","小狗","兔子","小鸟","小鱼"},
            {"铅笔","橡皮","尺子","笔记本","钢笔"},
            {"筷子","勺子","碗","盘子","杯子"},
            {"桌子","椅子","床","柜子","沙发"},
            {"电视","冰箱","洗衣机","空调","风扇"},
            {"汽车","自行车","飞机","火车","轮船"},

            // 系列 11-20
            {"篮球","足球","羽毛球","乒乓球","跳绳"},
            {"钢琴","吉他","小提琴","鼓","笛子"},
            {"房子","塔","桥","城堡","宫殿"},
            {"太阳","月亮","星星","云朵","彩虹"},
            {"春天","夏天","秋天","冬天","雪花"},
            {"玫瑰","向日葵","菊花","牡丹","百合"},
            {"麻雀","鸽子","鹦鹉","老鹰","孔雀"},
            {"海豚","鲨鱼","章鱼","海星","珊瑚"},
            {"蝴蝶","蜜蜂","蜻蜓","蚂蚁","瓢虫"},
            {"钻石","红宝石","蓝宝石","绿宝石","珍珠"},

            // 系列 21-30
            {"蛋糕","冰淇淋","饼干","布丁","甜甜圈"},      // 甜点系列
            {"果汁","牛奶","咖啡","茶","可乐"},           // 饮料系列
            {"积木","玩偶","拼图","风筝","气球"},          // 玩具系列
            {"灯笼","鞭炮","圣诞树","礼物","烟花"},        // 节日系列
            {"医生","老师","消防员","警察","厨师"},          // 职业系列
            {"数字一","数字二","数字三","数字四","数字五"},     // 数字系列
            {"字母A","字母B","字母C","字母D","字母E"},       // 字母系列
            {"圆形","方形","三角形","星形","菱形"},            // 形状系列
            {"红色","蓝色","绿色","黄色","紫色"},               // 颜色系列
            {"鼠","牛","虎","兔","龙"}                            // 生肖系列
    };

    /**
     * Indexed the same way as seriesItems, so each name belongs to the row of the same position.
     */
    private final String[] seriesNames = {
            "糖果系列","服装系列","蔬菜系列","水果系列","动物系列",
            "文具系列","餐具系列","家具系列","电器系列","交通工具系列",
            "运动器材系列","乐器系列","建筑系列","天气系列","季节系列",
            "花草系列","鸟类系列","海洋生物系列","昆虫系列","宝石系列",

            "甜点系列","饮料系列","玩具系列","节日系列","职业系列",
            "数字系列","字母系列","形状系列","颜色系列","生肖系列"
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the engine cannot be built, tts stays null and speak only keeps its text as pending.
        try {
            tts = new TextToSpeech(this, this);
        } catch (Exception e) {
            tts = null;
            ttsReady = false;
        }
        // The overlay is installed 500 ms after creation; addContentView places it above the
        // Corona content.
        uiHandler.postDelayed(() -> installUi(), 500);
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS && tts != null) {
            ttsReady = true;
            // The stored text is cleared before it is spoken, so the one message requested during
            // start-up plays once.
            if (pendingSpeak != null) {
                String text = pendingSpeak;
                pendingSpeak = null;
                speak(text);
            }
        } else {
            ttsReady = false;
        }
    }

    /**
     * Builds the full-screen root, opens the menu in it and starts the looping background track.
     */
    private void installUi() {
        root = new FrameLayout(this);
        root.setBackgroundColor(0xff28283c);
        addContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        showMenu();
        playMusic("sounds/bggame (3).mp3");
    }

    /**
     * These labels are only drawn: focus, clicks and accessibility are switched off, because the
     * menu is driven by handleMenuTouch gestures.
     */
    private Button menuButton(String text) {
        Button b = new Button(this);
        b.setText(text);
        b.setContentDescription("");
        b.setTextSize(22);
        b.setAllCaps(false);
        b.setMinHeight(dp(58));
        b.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        b.setFocusable(false);
        b.setFocusableInTouchMode(false);
        b.setClickable(false);
        return b;
    }

    /**
     * Replaces whatever root holds with the title and the four labels and puts the menu cursor
     * back on the first item; the spoken prompt follows 500 ms later.
     */
    private void showMenu() {
        inGame = false;
        root.removeAllViews();
        menuIndex = 0;
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(dp(24), dp(24), dp(24), dp(24));
        // Hides the whole menu tree from accessibility services, leaving the app's own speech as
        // the only description of it.
        layout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        layout.setFocusable(false);

        TextView title = new TextView(this);
        title.setText("无障碍消消乐");
        title.setContentDescription("");
        title.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        title.setTextColor(0xffffffff);
        title.setTextSize(30);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0,0,0,dp(30));
        layout.addView(title, new LinearLayout.LayoutParams(-1,-2));

        for (int i = 0; i < menuLabels.length; i++) {
            final int idx = i;
            Button b = menuButton(menuLabels[i]);
            b.setOnClickListener(v -> activateMenuItem(idx));
            layout.addView(b, new LinearLayout.LayoutParams(-1,-2));
        }

        root.addView(layout, new FrameLayout.LayoutParams(-1,-1));
        uiHandler.postDelayed(() -> speak("主菜单，" + menuLabels[menuIndex] + "。单指上下左右滑动切换菜单，单指双击进入。"), 500);
    }

    /**
     * Index 0 starts at level 1 and index 1 loads the save. Index 2 only speaks the help text and
     * stays on the menu, and any other index closes the activity.
     */
    private void activateMenuItem(int idx) {
        playSound("sounds/sound_button_play.mp3");
        if (idx == 0) {
            startNewGame();
        } else if (idx == 1) {
            loadGameFromSave();
        } else if (idx == 2) {
            speak("游戏帮助。主菜单中单指滑动切换菜单，双击进入。游戏中单指滑动移动棋盘，单击查看得分，双击选择、取消或交换。单指长按屏幕呼叫指导员。双指双击读取存档，双指双击读取存档。返回键回到主菜单。");
        } else {
            finish();
        }
    }

    /**
     * Consumes every event. On lift, the offset from the press decides: at least SWIPE_MIN moves
     * the menu, at most TAP_MOVE is a tap, and anything between is ignored.
     */
    private boolean handleMenuTouch(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            float dx = event.getX() - downX;
            float dy = event.getY() - downY;
            float ax = Math.abs(dx);
            float ay = Math.abs(dy);
            if (Math.max(ax, ay) >= SWIPE_MIN) {
                // The dominant axis decides, as in the game: a swipe right or down advances the
                // menu, left or up goes back. Both wrap around: from item 0, going back lands on
                // item 3.
                if (ax > ay ? dx > 0 : dy > 0) {
                    menuIndex = (menuIndex + 1) % menuLabels.length;
                } else {
                    menuIndex = (menuIndex + menuLabels.length - 1) % menuLabels.length;
                }
                speak(menuLabels[menuIndex]);
                return true;
            }
            if (Math.max(ax, ay) <= TAP_MOVE) {
                long now = System.currentTimeMillis();
                // A second tap within DOUBLE_MS activates the current item and zeroes lastTapTime.
                // Otherwise the tap is recorded, and if no second tap follows, the item is spoken
                // again 480 ms later.
                if (now - lastTapTime <= DOUBLE_MS) {
                    lastTapTime = 0;
                    activateMenuItem(menuIndex);
                } else {
                    lastTapTime = now;
                    uiHandler.postDelayed(() -> {
                        // The delayed check gives up when a double tap has already zeroed
                        // lastTapTime or when a newer first tap has reset it.
                        if (lastTapTime != 0 && System.currentTimeMillis() - lastTapTime >= DOUBLE_MS) {
                            lastTapTime = 0;
                            speak(menuLabels[menuIndex]);
                        }
                    }, DOUBLE_MS + 30);
                }
                return true;
            }
            return true;
        }
        return true;
    }

    private void startNewGame() {
        level = 1;
        startLevel();
    }

    /**
     * Resets every per-level field, including the score, and builds a fresh board and view. Grid
     * size grows by two per level up to 12: levels 1 to 4 give 4, 6, 8 and 10, and level 5 onward
     * gives 12.
     */
    private void startLevel() {
        inGame = true;
        gridSize = Math.min(4 + (level - 1) * 2, 12);
        currentItems = seriesItems[(level - 1) % seriesItems.length];
        grid = new int[gridSize][gridSize];
        cursorRow = 0;
        cursorCol = 0;
        selectedRow = -1;
        selectedCol = -1;
        movesLeft = 30;
        score = 0;
        comboCount = 0;
        maxCombo = 0;
        gameOver = false;
        initGrid();
        setupBoardView();
        playSound("sounds/sound_readygo.mp3");
        // The welcome speech, the click and the music restart come 900 ms after the ready sound.
        uiHandler.postDelayed(() -> {
            playSound("sounds/sound_button_play.mp3");
            playMusic("sounds/bggame (3).mp3");
            speak(
                    "欢迎来到无障碍消消乐，第" + level + "关，" + getSeriesName() + "。"
                            + gridSize + "乘" + gridSize + "棋盘。"
                            + "通关目标为在30步内获得" + getTargetScore() + "分。"
                            + positionText()+"。"
                            + "提示：单指上下左右滑动移动棋盘，单指双击选择、取消选择或交换，"
                            + "单指长按屏幕呼叫指导员，单指单击查看得分，"
                            + "双指双击读取存档，双指双击读取存档。");}, 900);

    }

    // 目标得分（递增，最低 100 分）
    private int getTargetScore() {
        // Level 3, for example, needs 300 points within its 30 moves.
        return level * 100;
    }

    private String getSeriesName() {
        return seriesNames[(level - 1) % seriesNames.length];
    }

    private String getItemName(int item) {
        // Any out-of-range index, including -1, yields a fixed unknown-item text instead of
        // throwing.
        if (item < 0 || item >= currentItems.length) return "未知物品";
        return currentItems[item];
    }

    /**
     * Fills the board at random, then removes ready-made runs in row-major order, so each cell is
     * checked after the cells to its left and above it are settled. If no single swap could make a
     * run, createValidMoves plants one.
     */
    private void initGrid() {
        for (int y = 0; y < gridSize; y++) {
            for (int x = 0; x < gridSize; x++) {
                grid[y][x] = random.nextInt(currentItems.length);
            }
        }
        for (int y = 0; y < gridSize; y++) {
            for (int x = 0; x < gridSize; x++) {
                fixMatches(y, x);
            }
        }
        if (!hasValidMoves()) {
            createValidMoves();
        }
    }

    /**
     * The replacement item only has to differ from the neighbour one step back to break a run of
     * three. The column fix runs after the row fix, so it draws again while its item would make a
     * run with the two cells to the left.
     */
    private void fixMatches(int y, int x) {
        if (x >= 2) {
            int a = grid[y][x];
            int b = grid[y][x - 1];
            int c = grid[y][x - 2];
            if (a == b && a == c) {
                grid[y][x] = getDifferentItem(b);
            }
        }
        if (y >= 2) {
            int a = grid[y][x];
            int b = grid[y - 1][x];
            int c = grid[y - 2][x];
            if (a == b && a == c) {
                do {
                    grid[y][x] = getDifferentItem(b);
                } while (x >= 2 && grid[y][x] == grid[y][x - 1] && grid[y][x] == grid[y][x - 2]);
            }
        }
    }

    /**
     * Draws until the result differs from exclude; with a single item the loop ends at once and
     * returns that item, equal to exclude.
     */
    private int getDifferentItem(int exclude) {
        int next;
        do {
            next = random.nextInt(currentItems.length);
        } while (next == exclude && currentItems.length > 1);
        return next;
    }



    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Once root exists, every event goes to one of the two handlers and super is not called,
        // so no child view, the Corona surface included, receives touches.
        if (root != null) {
            return inGame ? handleGameTouch(event) : handleMenuTouch(event);
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * A single finger held 850 ms calls showGuide, and two fingers held 900 ms save. On lift,
     * multi-finger gestures become taps, and single-finger ones become swipes that move the cursor
     * or taps: a double tap selects, a single tap speaks the score after 480 ms.
     */
    private boolean handleGameTouch(MotionEvent event) {
        if (!inGame) return false;
        int action = event.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            // Each new gesture starts over: the pointer count goes back to 1, no long press has
            // fired, and pending long-press callbacks are dropped.
            maxPointersInGesture = 1;
            longPressTriggered = false;
            if (longPressRunnable != null) uiHandler.removeCallbacks(longPressRunnable);
            if (twoFingerLongPressRunnable != null) uiHandler.removeCallbacks(twoFingerLongPressRunnable);
            longPressRunnable = () -> {
                longPressTriggered = true;
                // Clears a pending first tap, so the long press can neither pair with a later tap
                // into a double tap nor let the delayed score readout run.
                lastTapTime = 0;
                showGuide();
            };
            uiHandler.postDelayed(longPressRunnable, 850);
            return true;
        }

        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            // A second finger cancels the single-finger hold and arms the two-finger one; a third
            // finger cancels both without arming either again.
            maxPointersInGesture = Math.max(maxPointersInGesture, event.getPointerCount());
            if (longPressRunnable != null) uiHandler.removeCallbacks(longPressRunnable);
            if (twoFingerLongPressRunnable != null) uiHandler.removeCallbacks(twoFingerLongPressRunnable);
            if (event.getPointerCount() == 2) {
                twoFingerLongPressRunnable = () -> {
                    longPressTriggered = true;
                    lastTwoFingerTapTime = 0;
                    saveGame();
                };
                uiHandler.postDelayed(twoFingerLongPressRunnable, 900);
            }
            return true;
        }

        if (action == MotionEvent.ACTION_MOVE) {
            float dx = event.getX() - downX;
            float dy = event.getY() - downY;
            // Movement of the primary pointer past TAP_MOVE from the press cancels both pending
            // holds.
            if (Math.max(Math.abs(dx), Math.abs(dy)) > TAP_MOVE) {
                if (longPressRunnable != null) uiHandler.removeCallbacks(longPressRunnable);
                if (twoFingerLongPressRunnable != null) uiHandler.removeCallbacks(twoFingerLongPressRunnable);
            }
            return true;
        }

        if (action == MotionEvent.ACTION_POINTER_UP) {
            // getPointerCount still includes the finger being lifted, so a count of 2 means one
            // finger remains and the two-finger hold is cancelled.
            if (event.getPointerCount() <= 2) {
                if (twoFingerLongPressRunnable != null) uiHandler.removeCallbacks(twoFingerLongPressRunnable);
            }
            return true;
        }

        if (action == MotionEvent.ACTION_CANCEL) {
            if (longPressRunnable != null) uiHandler.removeCallbacks(longPressRunnable);
            if (twoFingerLongPressRunnable != null) uiHandler.removeCallbacks(twoFingerLongPressRunnable);
            return true;
        }

        if (action == MotionEvent.ACTION_UP) {
            if (longPressRunnable != null) uiHandler.removeCallbacks(longPressRunnable);
            if (twoFingerLongPressRunnable != null) uiHandler.removeCallbacks(twoFingerLongPressRunnable);
            // A long press has already acted, so the lift does nothing more than reset the flags.
            if (longPressTriggered) {
                longPressTriggered = false;
                maxPointersInGesture = 1;
                return true;
            }
            float dx = event.getX() - downX;
            float dy = event.getY() - downY;
            float ax = Math.abs(dx);
            float ay = Math.abs(dy);

            // Any gesture that ever had two or more fingers ends here; it counts as a tap only
            // when the primary pointer moved at most TAP_MOVE.
            if (maxPointersInGesture >= 2) {
                if (Math.max(ax, ay) <= TAP_MOVE) {
                    handleMultiFingerTap(maxPointersInGesture);
                }
                maxPointersInGesture = 1;
                return true;
            }

            // A swipe moves the cursor one cell along the dominant axis: right adds a column and
            // down adds a row; equal offsets fall to the vertical branch.
            if (Math.max(ax, ay) >= SWIPE_MIN) {
                if (ax > ay) moveCursor(0, dx > 0 ? 1 : -1);
                else moveCursor(dy > 0 ? 1 : -1, 0);
            } else if (Math.max(ax, ay) <= TAP_MOVE) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastTapTime <= DOUBLE_MS) {
                    lastTapTime = 0;
                    onSelectAction();
                } else {
                    lastTapTime = currentTime;
                    uiHandler.postDelayed(() -> {
                        if (lastTapTime != 0 && System.currentTimeMillis() - lastTapTime >= DOUBLE_MS) {
                            lastTapTime = 0;
                            speakScore();
                        }
                    }, DOUBLE_MS + 30);
                }
            }
            return true;
        }

        return true;
    }

    /**
     * Two multi-finger taps within DOUBLE_MS load the save; a lone tap only speaks a reminder and
     * starts the window.
     */
    private void handleMultiFingerTap(int fingerCount) {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastTwoFingerTapTime <= DOUBLE_MS) {
            lastTwoFingerTapTime = 0;
            loadGameFromSave();
        } else {
            lastTwoFingerTapTime = currentTime;
            speak("双指双击可读取存档，双指长按可保存游戏。");
        }
    }

    /**
     * A step off the board leaves the cursor where it is and plays a second sound; either way the
     * view is redrawn and the position spoken.
     */
    private void moveCursor(int dy, int dx) {
        playSound("sounds/sound_throw.mp3");
        int newRow = cursorRow + dy;
        int newCol = cursorCol + dx;

        if (newRow >= 0 && newRow < gridSize && newCol >= 0 && newCol < gridSize) {
            cursorRow = newRow;
            cursorCol = newCol;
        } else {
            playSound("sounds/sound_target_collect.mp3");
        }

        if (boardView != null) {
            boardView.invalidate();
        }
        speak(positionText());
    }

    /**
     * Builds the spoken cell, item and selection state, and stores it in lastSpokenText as well as
     * returning it.
     */
    private String positionText() {
        String selected = selectedRow >= 0 ? "已选中" : "未选中";
        lastSpokenText = coordText(cursorRow, cursorCol) + "，" + getItemName(grid[cursorRow][cursorCol]) + "，" + selected;
        return lastSpokenText;
    }

    /**
     * After the level ends, a double tap advances when the target was reached and otherwise
     * restarts from level 1. During play, the first double tap selects the cursor cell, one on the
     * same cell deselects, one on a neighbour swaps, and one on any farther cell clears the
     * selection.
     */
    private void onSelectAction() {
        if (gameOver) {
            if (score >= getTargetScore()) {
                nextLevel();
            } else {
                restartGame();
            }
            return;
        }

        if (selectedRow < 0) {
            selectedRow = cursorRow;
            selectedCol = cursorCol;
            playSound("sounds/sound_create.mp3");
            speak("已选中" + coordText(cursorRow, cursorCol) + "的" + getItemName(grid[cursorRow][cursorCol]) + "，请移动到相邻位置后双击交换。再次回到此位置双击可取消选择。");
        } else if (selectedRow == cursorRow && selectedCol == cursorCol) {
            selectedRow = -1;
            selectedCol = -1;
            playSound("sounds/sound_road.mp3");
            speak("已取消选择" + coordText(cursorRow, cursorCol) + "的" + getItemName(grid[cursorRow][cursorCol]) + "。");
        } else if (isAdjacent(selectedRow, selectedCol, cursorRow, cursorCol)) {
            trySwap(selectedRow, selectedCol, cursorRow, cursorCol);
        } else {
            selectedRow = -1;
            selectedCol = -1;
            playSound("sounds/sound_clear_fruit.mp3");
            speak("距离太远，只能与相邻元素交换。请重新选择。");
        }
        if (boardView != null) boardView.invalidate();
    }

    private boolean isAdjacent(int y1, int x1, int y2, int x2) {
        // True only for one orthogonal step: (2,3) and (2,4) qualify, while (2,3) and (3,4) do
        // not, and neither does a cell paired with itself.
        return (Math.abs(y1 - y2) == 1 && x1 == x2) || (Math.abs(x1 - x2) == 1 && y1 == y2);
    }

    /**
     * Keeps the swap only when the whole board then holds a run; a rejected swap is undone and
     * costs no move. The selection is cleared in both cases.
     */
    private void trySwap(int y1, int x1, int y2, int x2) {
        swap(y1, x1, y2, x2);
        boolean[][] matches = findMatches();
        int matchCount = countMatches(matches);
        if (matchCount > 0) {
            selectedRow = -1;
            selectedCol = -1;
            movesLeft--;
            // Zeroed here so that processMatches counts this first clear as combo 1.
            comboCount = 0;
            processMatches(matches);
        } else {
            swap(y1, x1, y2, x2);
            playSound("sounds/sound_clear_fruit.mp3");
            speak("交换无效，未形成可消除的组合。");
            selectedRow = -1;
            selectedCol = -1;
        }
    }

    /**
     * Scores and clears one wave of matches, then schedules checkCascade, which calls back here
     * for each further wave while comboCount keeps growing.
     */
    private void processMatches(boolean[][] matches) {
        comboCount++;
        if (comboCount > maxCombo) maxCombo = comboCount;
        playSound("sounds/sound_award.mp3");

        if (comboCount == 1) {
            playSound("sounds/msc_kingcommon.mp3");
        } else if (comboCount == 2) {
            playSound("sounds/msc_movebonus.mp3");
        } else if (comboCount == 3) {
            playSound("sounds/music_succ.mp3");
        } else if (comboCount == 4) {
            playSound("sounds/sound_clear_egg.mp3");
        } else {
            playSound("sounds/sound_bonus_time (2).mp3");
        }
        int matchCount = countMatches(matches);
        // Points are cells times combo times 5, capped so the score stops exactly at the target.
        // Three cells in the first wave give 15, and four in the second give 40, but at 290 of 300
        // only 10 is added. Once the target is reached, nothing more is added.
        int scoreGain = matchCount * comboCount * 5;
        int targetScore = getTargetScore();
        if (score >= targetScore) {
            scoreGain = 0;
        } else if (score + scoreGain > targetScore) {
            scoreGain = targetScore - score;
        }
        score += scoreGain;
        String message = "消除成功，";
        if (comboCount > 1) message += comboCount + "连消，";
        message += "得分" + scoreGain + "，当前总分" + score;
        speak(message);

        // Matched cells become -1; dropItems then packs the rest down each column, and fillGrid
        // draws new items into the gaps left at the top.
        for (int y = 0; y < gridSize; y++) {
            for (int x = 0; x < gridSize; x++) {
                if (matches[y][x]) {
                    grid[y][x] = -1;
                }
            }
        }
        dropItems();
        fillGrid();
        if (boardView != null) boardView.invalidate();
        // The board is checked again 300 ms later on the main thread, after this wave has been
        // redrawn.
        new Handler(Looper.getMainLooper()).postDelayed(() -> checkCascade(), 300);
    }

    /**
     * With no new run, the chain ends: the combo resets, the level end is judged, and a board with
     * no scoring swap is reshuffled. A gameOver set in the meantime stops the chain.
     */
    private void checkCascade() {
        if (gameOver) return;
        boolean[][] matches = findMatches();
        if (countMatches(matches) > 0) {
            processMatches(matches);
        } else {
            comboCount = 0;
            checkGameEnd();
            if (!hasValidMoves() && !gameOver) {
                ensureValidMoves();
            }
            if (boardView != null) boardView.invalidate();
        }
    }


    /**
     * The target is tested before the move count, so reaching it on the last move counts as a win.
     * On a win the music is paused and stays paused until the next playMusic call.
     */
    private void checkGameEnd() {
        int targetScore = getTargetScore();
        if (score >= targetScore) {
            gameOver = true;
            playSound("sounds/music_succ (2).mp3");
            if (bgm != null) bgm.pause();
            speak("第" + level + "关完成！得分：" + score + "分，最高连消：" + maxCombo + "次。单指双击进入下一关，或按返回键回主菜单。");
        } else if (movesLeft <= 0) {
            gameOver = true;
            playSound("sounds/sound_clear_fruit.mp3");
            speak("挑战失败，当前得分" + score + "，目标分数" + targetScore + "。单指双击重新开始，双指双击读取存档，或按返回键回主菜单。");
        }
    }

    /**
     * Goes back to level 1 with a fresh board; this notice is spoken at once, before the delayed
     * welcome from startLevel.
     */
    private void restartGame() {
        level = 1;
        startLevel();
        speak("游戏重新开始。");
    }

    private void nextLevel() {
        level++;
        startLevel();
    }

    /**
     * diff stays positive while the score is short: 120 at level 2 gives 80 still needed, and a
     * negative score makes diff larger than the target.
     */
    private void speakScore() {
        int targetScore = getTargetScore();
        int diff = targetScore - score;
        String status = diff > 0 ? "还差" + diff + "分" : "已达到目标分";
        speak("当前第" + level + "关，得分" + score + "分，目标分数" + targetScore + "分，" + status + "，剩余步数" + movesLeft + "步。");
    }

    /**
     * Column first, then row, both counted from 1: cursorRow 0 with cursorCol 2 is read as column
     * 3, row 1.
     */
    private String coordText(int y, int x) {
        return "第" + (x + 1) + "列第" + (y + 1) + "行";
    }

    private void showGuide() {
        // The deduction is between 5 and 50 points, picked at random. The score is floored at
        // -999, so it can go below zero but no lower. Once the level has ended nothing is
        // deducted, so the guide cannot turn a completed level into a failed one.
        int deduct = gameOver ? 0 : 5 + random.nextInt(46);
        score = Math.max(score - deduct, -999);
        playSound("sounds/sound_button_clicked.mp3");
        speak("呼叫指导员，扣除" + deduct + "分。" + getGuideText());
        if (boardView != null) boardView.invalidate();
    }

    /**
     * Without a selection, suggests the best swap on the whole board; with one, the best swap from
     * the selected cell. Each search returns null when no swap scores, which gives a keep-looking
     * message.
     */
    private String getGuideText() {
        if (gameOver) {
            return score >= getTargetScore() ? "恭喜通关！单指双击进入下一关，或按返回键回主菜单。" : "挑战失败。单指双击重新开始，或双指双击读取存档。";
        }
        if (selectedRow < 0) {
            int[] hint = findBestSwap();
            if (hint == null) {
                return "哎呀，现在棋盘上暂时没有能消除的组合呢，继续观察一下吧！";
            }
            int y1 = hint[0], x1 = hint[1], y2 = hint[2], x2 = hint[3];
            return "我来看看~ 你可以先把光标移到" +
                    coordText(y1, x1) + "的" + getItemName(grid[y1][x1]) +
                    "，然后移到" + coordText(y2, x2) + "双击交换，" + describeSwap(y1, x1, y2, x2) + "！";
        } else {
            int y1 = selectedRow, x1 = selectedCol;
            int[] hint = findBestSwapFrom(y1, x1);
            if (hint == null) {
                return "你已经选中了" + coordText(y1, x1) + "的" + getItemName(grid[y1][x1]) +
                        "，但这个元素附近暂时没有可消除的交换，可以双击取消后重新选择。";
            }
            int y2 = hint[2], x2 = hint[3];
            return "你已经选中" + coordText(y1, x1) + "的" + getItemName(grid[y1][x1]) +
                    "，现在移到" + coordText(y2, x2) + "双击交换，" + describeSwap(y1, x1, y2, x2) + "！";
        }
    }

    /**
     * Tries each right and down neighbour pair once and keeps the pair whose swap marks the most
     * cells; on a tie, the strict comparison keeps the first pair in row-major order.
     */
    private int[] findBestSwap() {
        int bestMatches = 0;
        int[] bestHint = null;
        for (int y = 0; y < gridSize; y++) {
            for (int x = 0; x < gridSize; x++) {
                if (x < gridSize - 1) {
                    int matches = matchCountAfterSwap(y, x, y, x + 1);
                    if (matches > bestMatches) {
                        bestMatches = matches;
                        bestHint = new int[]{y, x, y, x + 1};
                    }
                }
                if (y < gridSize - 1) {
                    int matches = matchCountAfterSwap(y, x, y + 1, x);
                    if (matches > bestMatches) {
                        bestMatches = matches;
                        bestHint = new int[]{y, x, y + 1, x};
                    }
                }
            }
        }
        return bestHint;
    }

    /**
     * Checks the four neighbours in the order up, down, left, right and skips those off the board;
     * ties keep the earlier direction, and the first two hint entries are the given cell.
     */
    private int[] findBestSwapFrom(int y1, int x1) {
        int bestMatches = 0;
        int[] bestHint = null;
        int[][] dirs = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
        for (int[] dir : dirs) {
            int y2 = y1 + dir[0];
            int x2 = x1 + dir[1];
            if (y2 >= 0 && y2 < gridSize && x2 >= 0 && x2 < gridSize) {
                int matches = matchCountAfterSwap(y1, x1, y2, x2);
                if (matches > bestMatches) {
                    bestMatches = matches;
                    bestHint = new int[]{y1, x1, y2, x2};
                }
            }
        }
        return bestHint;
    }

    /**
     * Swaps, counts the marked cells on the whole board and swaps back, so the grid is unchanged
     * on return.
     */
    private int matchCountAfterSwap(int y1, int x1, int y2, int x2) {
        swap(y1, x1, y2, x2);
        boolean[][] matches = findMatches();
        int count = countMatches(matches);
        swap(y1, x1, y2, x2);
        return count;
    }

    /**
     * Names the item in the first cell before the swap, and switches to stronger wording from four
     * cleared cells up.
     */
    private String describeSwap(int y1, int x1, int y2, int x2) {
        int matchCount = matchCountAfterSwap(y1, x1, y2, x2);
        String itemName = getItemName(grid[y1][x1]);
        if (matchCount >= 4) {
            return "这样交换能消掉" + matchCount + "个" + itemName + "，赚大了";
        } else {
            return "这样就能消掉" + matchCount + "个" + itemName + "啦";
        }
    }

    /**
     * Replaces root's contents with a new board view kept out of accessibility; its touch listener
     * calls the same game handler that dispatchTouchEvent uses.
     */
    private void setupBoardView() {
        root.removeAllViews();
        boardView = new BoardView(this);
        boardView.setFocusable(false);
        boardView.setFocusableInTouchMode(false);
        boardView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        boardView.setOnTouchListener((v, event) -> handleGameTouch(event));
        root.addView(boardView, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Stores the board as one comma-separated string in row-major order, 16 numbers for a 4 x 4
     * board, next to the level and counters; apply writes to disk in the background, and gameOver
     * is not stored.
     */
    private void saveGame() {
        if (grid == null) {
            speak("当前没有可保存的游戏。");
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (int y = 0; y < gridSize; y++) {
            for (int x = 0; x < gridSize; x++) {
                if (sb.length() > 0) sb.append(',');
                sb.append(grid[y][x]);
            }
        }
        SharedPreferences prefs = getSharedPreferences("xq_save", MODE_PRIVATE);
        prefs.edit()
                .putBoolean("has", true)
                .putInt("level", level)
                .putInt("gridSize", gridSize)
                .putInt("cursorRow", cursorRow)
                .putInt("cursorCol", cursorCol)
                .putInt("selectedRow", selectedRow)
                .putInt("selectedCol", selectedCol)
                .putInt("movesLeft", movesLeft)
                .putInt("score", score)
                .putInt("comboCount", comboCount)
                .putInt("maxCombo", maxCombo)
                .putString("grid", sb.toString())
                .apply();
        playSound("sounds/sound_button_clicked.mp3");
        speak("保存成功，游戏已保存。");
    }

    /**
     * Restores the fields written by saveGame and rebuilds the view. The stored grid must hold
     * exactly gridSize times gridSize numbers; a wrong count or a non-number leads to the failure
     * message.
     */
    private void loadGameFromSave() {
        SharedPreferences prefs = getSharedPreferences("xq_save", MODE_PRIVATE);
        if (!prefs.getBoolean("has", false)) {
            speak("没有找到存档。");
            return;
        }
        try {
            level = prefs.getInt("level", 1);
            // 默认按公式计算，默认值也受 12 限制
            gridSize = prefs.getInt("gridSize", Math.min(4 + (level - 1) * 2, 12));
            currentItems = seriesItems[(level - 1) % seriesItems.length]; // 重新加载题材库
            cursorRow = prefs.getInt("cursorRow", 0);
            cursorCol = prefs.getInt("cursorCol", 0);
            selectedRow = prefs.getInt("selectedRow", -1);
            selectedCol = prefs.getInt("selectedCol", -1);
            movesLeft = prefs.getInt("movesLeft", 30);
            score = prefs.getInt("score", 0);
            comboCount = prefs.getInt("comboCount", 0);
            maxCombo = prefs.getInt("maxCombo", 0);
            String[] parts = prefs.getString("grid", "").split(",");
            if (parts.length != gridSize * gridSize) throw new RuntimeException("bad save");
            grid = new int[gridSize][gridSize];
            int index = 0;
            for (int y = 0; y < gridSize; y++) {
                for (int x = 0; x < gridSize; x++) {
                    grid[y][x] = Integer.parseInt(parts[index++]);
                }
            }
            // A loaded game always resumes in play, because the end-of-level flag is not part of
            // the save.
            gameOver = false;
            inGame = true;
            setupBoardView();
            playMusic("sounds/bggame (3).mp3");
            speak("读取成功。当前第" + level + "关，剩余步数" + movesLeft + "步，已得" + score + "分。" + positionText());
        } catch (Exception e) {
            speak("读取存档失败。");
        }
    }

    private void swap(int y1, int x1, int y2, int x2) {
        int temp = grid[y1][x1];
        grid[y1][x1] = grid[y2][x2];
        grid[y2][x2] = temp;
    }

    /**
     * Marks every cell in a horizontal or vertical run of three or more. Longer and crossing runs
     * share cells, so a row of four marks 4 and an L of five cells marks 5. Cleared cells (-1)
     * never match.
     */
    private boolean[][] findMatches() {
        boolean[][] matches = new boolean[gridSize][gridSize];
        for (int y = 0; y < gridSize; y++) {
            for (int x = 0; x < gridSize - 2; x++) {
                int t = grid[y][x];
                if (t >= 0 && t == grid[y][x + 1] && t == grid[y][x + 2]) {
                    matches[y][x] = matches[y][x + 1] = matches[y][x + 2] = true;
                }
            }
        }
        for (int x = 0; x < gridSize; x++) {
            for (int y = 0; y < gridSize - 2; y++) {
                int t = grid[y][x];
                if (t >= 0 && t == grid[y + 1][x] && t == grid[y + 2][x]) {
                    matches[y][x] = matches[y + 1][x] = matches[y + 2][x] = true;
                }
            }
        }
        return matches;
    }

    private int countMatches(boolean[][] matches) {
        int count = 0;
        for (int y = 0; y < gridSize; y++) {
            for (int x = 0; x < gridSize; x++) {
                if (matches[y][x]) count++;
            }
        }
        return count;
    }

    /**
     * For each column, copies non-negative items downward from the bottom in their order, then
     * fills the rows left at the top with -1. A column of 3, 1, -1, 4 from the top becomes -1, 3,
     * 1, 4.
     */
    private void dropItems() {
        for (int x = 0; x < gridSize; x++) {
            int writeY = gridSize - 1;
            for (int y = gridSize - 1; y >= 0; y--) {
                if (grid[y][x] >= 0) {
                    grid[writeY][x] = grid[y][x];
                    writeY--;
                }
            }
            while (writeY >= 0) {
                grid[writeY][x] = -1;
                writeY--;
            }
        }
    }

    /**
     * New items are drawn without any check, so refilled cells may form runs, which checkCascade
     * then clears.
     */
    private void fillGrid() {
        for (int y = 0; y < gridSize; y++) {
            for (int x = 0; x < gridSize; x++) {
                if (grid[y][x] < 0) {
                    grid[y][x] = random.nextInt(currentItems.length);
                }
            }
        }
    }

    /**
     * Uses the same neighbour scan as findBestSwap, but undoes each trial swap and returns true at
     * the first one that leaves any run on the board.
     */
    private boolean hasValidMoves() {
        for (int y = 0; y < gridSize; y++) {
            for (int x = 0; x < gridSize; x++) {
                if (x < gridSize - 1) {
                    swap(y, x, y, x + 1);
                    boolean ok = countMatches(findMatches()) > 0;
                    swap(y, x, y, x + 1);
                    if (ok) return true;
                }
                if (y < gridSize - 1) {
                    swap(y, x, y + 1, x);
                    boolean ok = countMatches(findMatches()) > 0;
                    swap(y, x, y + 1, x);
                    if (ok) return true;
                }
            }
        }
        return false;
    }

    private void createValidMoves() {
        // Puts one item into the first two cells of the top row and below the third, and a
        // different item into the third, so swapping the third cell down makes a run of three.
        // The items are drawn again until the board holds no run. Below a 3-wide board nothing
        // is changed.
        if (gridSize >= 3) {
            do {
                grid[0][0] = grid[0][1] = grid[1][2] = random.nextInt(currentItems.length);
                grid[0][2] = getDifferentItem(grid[0][1]);
            } while (countMatches(findMatches()) > 0);
        }
    }

    /**
     * Reshuffles the whole board and removes its runs until some swap scores or 50 attempts have
     * run; after 50 attempts the board stays as it is. The cursor and selection are not moved.
     */
    private void ensureValidMoves() {
        int attempts = 0;
        while (!hasValidMoves() && attempts < 50) {
            for (int y = 0; y < gridSize; y++) {
                for (int x = 0; x < gridSize; x++) {
                    grid[y][x] = random.nextInt(currentItems.length);
                }
            }
            for (int y = 0; y < gridSize; y++) {
                for (int x = 0; x < gridSize; x++) {
                    fixMatches(y, x);
                }
            }
            attempts++;
        }
    }

    @Override
    public void onBackPressed() {
        // In play, back returns to the menu without saving, and the menu offers only a new game or
        // the stored save.
        if (inGame) {
            showMenu();
        } else {
            super.onBackPressed();
        }
    }

    private int dp(int v) {
        // Rounds to the nearest pixel: at density 2.75, 58 dp is 159.5, and adding 0.5 before
        // truncating gives 160.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * QUEUE_FLUSH cuts off whatever is being spoken, so only the newest message plays to the end;
     * null or empty text is dropped before lastSpokenText changes.
     */
    private void speak(String text) {
        if (text == null || text.length() == 0) return;
        lastSpokenText = text;
        if (tts == null) {
            pendingSpeak = text;
            return;
        }
        if (!ttsReady) {
            pendingSpeak = text;
            return;
        }
        // The utterance id comes from the clock and is not used anywhere else.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "xq" + System.currentTimeMillis());
    }

    /**
     * Releases the previous track before opening the next asset, so there is at most one
     * background player; it loops at 35 percent volume. Any error while opening or preparing is
     * swallowed and leaves no music playing.
     */
    private void playMusic(String fileName) {
        try {
            if (bgm != null) {
                bgm.release();
            }
            android.content.res.AssetFileDescriptor afd =
                    getAssets().openFd(fileName);
            bgm = new MediaPlayer();
            bgm.setDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength());
            afd.close();
            bgm.setLooping(true);
            bgm.setVolume(0.35f, 0.35f);
            bgm.prepare();
            bgm.start();
        } catch (Exception ignored) {
        }
    }

    /**
     * Each sound gets its own player, which releases itself when playback completes, so sounds can
     * overlap, as the two calls in processMatches do.
     */
    private void playSound(String fileName) {
        try {
            android.content.res.AssetFileDescriptor afd =
                    getAssets().openFd(fileName);
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength());
            afd.close();
            player.setOnCompletionListener(MediaPlayer::release);
            player.setVolume(0.85f, 0.85f);
            player.prepare();
            player.start();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onPause() {
        // Music that is playing stops while the app is in the background and goes on at onResume.
        if (bgm != null && bgm.isPlaying()) {
            bgm.pause();
            bgmPausedInBackground = true;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts only music that onPause stopped; music that checkGameEnd paused on a win stays
        // paused.
        if (bgmPausedInBackground) {
            bgmPausedInBackground = false;
            bgm.start();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops speech and shuts the engine down, then releases the music player, before the
        // Corona teardown runs.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        if (bgm != null) {
            bgm.release();
        }
        super.onDestroy();
    }

    /**
     * Reads the activity's grid, cursor, selection and counters directly each time it draws; it
     * holds no game state of its own.
     */
    public class BoardView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public BoardView(Context context) {
            super(context);
            setBackgroundColor(0xff28283c);
            textPaint.setColor(0xffffffff);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Draws nothing until a board exists.
            if (grid == null) return;
            paint.setColor(0xff202030);
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setTextSize(dp(18));
            canvas.drawText("无障碍消消乐 第" + level + "关  分数" + score + "/" + getTargetScore() + "  步数" + movesLeft,
                    getWidth() / 2f, dp(32), textPaint);
            // Example with width 1080 px, height 2000 px, density 3 and gridSize 4: available is
            // min(1032, 1784) = 1032, cell is 258, startX is 24, and the board begins 174 px down.
            int available = Math.min(getWidth() - dp(16), getHeight() - dp(72));
            int cell = available / gridSize;
            int startX = (getWidth() - cell * gridSize) / 2;
            int startY = dp(58);

            // 标签字号随格子大小变化，最小 10dp
            textPaint.setTextSize(Math.max(dp(10), cell * 0.28f));

            for (int row = 0; row < gridSize; row++) {
                for (int col = 0; col < gridSize; col++) {
                    int left = startX + col * cell;
                    int top = startY + row * cell;
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(colors[grid[row][col] % colors.length]);
                    canvas.drawRoundRect(left + 3, top + 3, left + cell - 3, top + cell - 3, dp(8), dp(8), paint);
                    // 格子里只画物品名称的首字
                    String name = getItemName(grid[row][col]).substring(0, 1);
                    canvas.drawText(name, left + cell / 2f, top + cell * 0.6f, textPaint);
                    // The yellow selection outline is inset 5 px. The white cursor outline is
                    // inset 2 px and drawn afterwards, so both show when the cursor rests on the
                    // selected cell.
                    if (selectedRow == row && selectedCol == col) {
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(dp(4));
                        paint.setColor(0xffffff00);
                        canvas.drawRoundRect(left + 5, top + 5, left + cell - 5, top + cell - 5, dp(8), dp(8), paint);
                    }
                    if (cursorRow == row && cursorCol == col) {
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(dp(5));
                        paint.setColor(0xffffffff);
                        canvas.drawRoundRect(left + 2, top + 2, left + cell - 2, top + cell - 2, dp(8), dp(8), paint);
                    }
                }
            }
            // The footer gesture reminder is drawn 18 dp above the bottom edge in a fixed 14 dp
            // size.
            textPaint.setTextSize(dp(14));
            canvas.drawText("滑动移动，单击分数，双击选择，长按指导，双指长按保存，双指双击读取", getWidth() / 2f, getHeight() - dp(18), textPaint);
        }
    }
}
