public final class InputController
{
    /**
     * Capacity of each input queue
     */
    private static int bufferSize = 20;

    /**
     * Touch event actions buffer
     * 1 for Keyboard event, 2 for touch, 3 for release, 4 for move
     */
    private static RingQueue actionQueue = new RingQueue(bufferSize);

    /**
     * Touch event coordinates buffers
     * For Keyboard event push to y the ID of the key
     */
    private static RingQueue xQueue = new RingQueue(bufferSize);
    private static RingQueue yQueue = new RingQueue(bufferSize);

    /**
     * The location of the last touch (in pixels)
     */
    private static Point touchPoint = new Point();

    /**
     * The state at the moment of the last touch
     */
    private static int savedMode;

    /**
     * Push a event to the Queue
     */
    public static void pushInput(int action, int x, int y){
        actionQueue.push(action);
        xQueue.push(x);
        yQueue.push(y);
    }

    /**
     * Initialize the rectangles of the on-screen corner buttons
     */
    public static void initButtons(){
        rightButtonArea = new Rect(Display.screenWidth - 60, Display.screenHeight - 60, Display.screenWidth, Display.screenHeight);
        leftButtonArea = new Rect(0, Display.screenHeight - 60, 60, Display.screenHeight);
    }

    /**
     * Bounding rect for the bottom-right on-screen button
     */
    private static Rect rightButtonArea;

    /**
     * Bounding rect for the bottom-left on-screen button
     */
    private static Rect leftButtonArea;

    // Number of move events since the last release
    private static int dragFrames = 0;

    /**
     * Drain the input queues, turning taps into key presses and drags into scrolling
     */
    public static void runInputLoop()
    {
        if(rightButtonArea == null) rightButtonArea = new Rect(Display.screenWidth - 60, Display.screenHeight - 60, Display.screenWidth, Display.screenHeight);
        if(leftButtonArea == null) leftButtonArea = new Rect(0, Display.screenHeight - 60, 60, Display.screenHeight);

        int action, x, y;
        action = 0;

        while(action != -1){
            //Loop until we hit -1
            action = actionQueue.pop();
            x = xQueue.pop();
            y = yQueue.pop();
            // If the event is a key press it is going to a non mapping state, so we execute its action
            // Otherwise, we process a touch movement from the user
            switch(action){
                case 1:
                    GameScreen.handleKey(y);
                    break;
                case 2:
                    touchPoint.x = x;
                    touchPoint.y = y;
                    dragFrames = 0;
                    savedMode = GameScreen.state;
                    if((Board.active && GameScreen.state == 1) || GameScreen.state == 1008){
                        savedMode = -1;
                        GameScreen.handleKey(16);
                    }
                    break;
                case 3:
                    if(GameScreen.state == savedMode){
                        if (dragFrames < 6) {
                            Rect rect = new Rect(touchPoint.x - 10, touchPoint.y - 10, touchPoint.x + 10,
                                    touchPoint.y + 10);
                            if ((rect.contains(x, y))) {
                                if (rightButtonArea.contains(x, y)) GameScreen.handleKey(18);
                                else if (leftButtonArea.contains(x, y)) GameScreen.handleKey(17);
                                else if (GameScreen.state == 5 || GameScreen.state == 1) {
                                    if (!(GameScreen.mapType == 2) && CursorController.selectAt(x, y))
                                        GameScreen.handleKey(16);
                                } else {
                                    MenuScreen.onPointer(2, x, y);
                                }
                            }
                        }
                        touchPoint.x = -1;
                        touchPoint.y = -1;
                        dragFrames = 0;
                    }
                    break;
                case 4:
                    dragFrames++;
                    if(actionQueue.peek() != 4 && touchPoint.x != -1){
                        if(GameScreen.state == 5 || GameScreen.state == 1){
                            Camera.scrollBy(touchPoint.x - x, touchPoint.y - y);
                        }
                        MenuScreen.targetScroll -= (touchPoint.y - y);
                        int bottom = MenuScreen.targetScroll + MenuScreen.gridHeight;
                        if(bottom < Display.screenHeight) MenuScreen.targetScroll = Display.screenHeight - MenuScreen.gridHeight;
                        if(MenuScreen.targetScroll > MenuScreen.topMargin) MenuScreen.targetScroll = MenuScreen.topMargin;

                        touchPoint.x = x;
                        touchPoint.y = y;
                    }
            }
        }
    }
}
