/**
 * Buffers pointer and key events in three parallel ring queues, and processQueue replays them on
 * the caller's thread. Type 1 forwards y as a key code. Type 2 records the press point and the
 * current state. Type 3 turns a short, still release into a soft-key, board or campaign tap. Type
 * 4 scrolls the camera and the campaign map by the drag delta. lastState and touchPoint carry the
 * press over between calls, so a release only acts if the game state hasn't changed since its
 * press.
 */
public final class InputHandler {

    private static int queueCapacity = 20;
    private static IntRingQueue typeQueue;
    private static IntRingQueue xQueue;
    private static IntRingQueue yQueue;
    private static Point touchPoint;
    private static int lastState;

    private static Rect rightButtonArea;
    private static Rect leftButtonArea;
    private static int dragFrames;

    static {
        dragFrames = 0;
        typeQueue = new IntRingQueue(queueCapacity);
        xQueue = new IntRingQueue(queueCapacity);
        yQueue = new IntRingQueue(queueCapacity);
        touchPoint = new Point();
    }

    /**
     * All three queues are pushed in the same order, so the nth pop from each queue belongs to the
     * same event; they must stay in step.
     */
    public static void enqueueTouch(int type, int x, int y) {
        typeQueue.push(type);
        xQueue.push(x);
        yQueue.push(y);
    }

    public static void initAreas() {
        // Each soft-key area is a 60-pixel square in a bottom corner; on a 240 by 320 screen the
        // right one spans 180,260 to 240,320.
        rightButtonArea = new Rect(Screen.screenWidth - 60, Screen.screenHeight - 60, Screen.screenWidth, Screen.screenHeight);
        leftButtonArea = new Rect(0, Screen.screenHeight - 60, 60, Screen.screenHeight);
    }

    //handles queued pointer events from the system.
    public static void processQueue() {
        // The areas are built here as well, so events are handled even if initAreas was never
        // called.
        if (rightButtonArea == null) {
            rightButtonArea = new Rect(Screen.screenWidth - 60, Screen.screenHeight - 60, Screen.screenWidth, Screen.screenHeight);
        }
        if (leftButtonArea == null) {
            leftButtonArea = new Rect(0, Screen.screenHeight - 60, 60, Screen.screenHeight);
        }

        int type = 0;

        // The loop drains until typeQueue.pop returns -1; that last pass still pops x and y, and
        // no case matches it.
        while (type != -1) {
            type = typeQueue.pop();
            int x = xQueue.pop();
            int y = yQueue.pop();

            switch (type) {

                case 1:
                    GameState.onKeyPressed(y);
                    break;

                case 2:

                    touchPoint.x = x;
                    touchPoint.y = y;
                    dragFrames = 0;

                    lastState = GameState.state;
                    // && binds tighter than ||, so state 1008 always sends key 16, while state 1
                    // does so only with a visible message box; setting lastState to -1 keeps the
                    // matching release from also acting as a tap.
                    if (MessageBox.visible && GameState.state == 1 || GameState.state == 1008) {
                        lastState = -1;
                        GameState.onKeyPressed(16);
                    }
                    break;
                case 3:
                    if (GameState.state != lastState) {
                        break;
                    }

                    // A tap needs fewer than 6 drag events since the press and a release inside
                    // the box 10 pixels around the press point; a press at 100,100 released at
                    // 108,95 counts.
                    if (dragFrames < 6) {
                        Rect tapArea = new Rect(touchPoint.x - 10, touchPoint.y - 10,
                                touchPoint.x + 10, touchPoint.y + 10);

                        if (tapArea.contains(x, y)) {
                            if (rightButtonArea.contains(x, y)) {
                                GameState.onKeyPressed(18);
                            } else {
                                if (leftButtonArea.contains(x, y)) {
                                    GameState.onKeyPressed(17);
                                } else {
                                    // In states 1 and 2, a board tap becomes key 16 only when
                                    // loadMode isn't 2 and Buttons.tryTouchAt accepts it; in other
                                    // states the tap goes to the campaign map.
                                    if (GameState.state == 1 || GameState.state == 2) {
                                        if ((GameState.loadMode != 2) && Buttons.tryTouchAt(x, y)) {
                                            GameState.onKeyPressed(16);
                                        }
                                    } else {
                                        CampaignMap.handlePointer(2, x, y);
                                    }
                                }
                            }
                        }
                    }

                    // Setting touchPoint to -1 stops any later drag event from scrolling until the
                    // next press.
                    touchPoint.x = -1;
                    touchPoint.y = -1;
                    dragFrames = 0;
                    break;
                case 4:
                    dragFrames++;

                    // Only the last drag in a run of queued drag events scrolls, so each batch
                    // applies one delta; a drag from y=200 to y=150 scrolls by 50.
                    if (typeQueue.peek() != 4 && touchPoint.x != -1) {
                        if (GameState.state == 1 || GameState.state == 2) {
                            Camera.scrollBy(touchPoint.x - x, touchPoint.y - y);
                        }

                        // The campaign scroll changes in every state and is clamped between
                        // Screen.screenHeight - gridPixelHeight and rowHeight; a 320-pixel screen with a
                        // 500-pixel grid gives a minimum of -180.
                        CampaignMap.targetScroll -= touchPoint.y - y;

                        if (CampaignMap.targetScroll + CampaignMap.gridPixelHeight < Screen.screenHeight) {
                            CampaignMap.targetScroll = Screen.screenHeight - CampaignMap.gridPixelHeight;
                        }
                        if (CampaignMap.targetScroll > CampaignMap.rowHeight) {
                            CampaignMap.targetScroll = CampaignMap.rowHeight;
                        }

                        // Storing the applied point makes the next delta relative to it rather
                        // than to the original press.
                        touchPoint.x = x;
                        touchPoint.y = y;
                    }
            }
        }
    }

}
