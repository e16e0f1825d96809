/**
 * Loads one tower map and then turns player commands into either direct changes to the local map
 * or outgoing network messages. The constructor stores mapType in GameState.loadMode before
 * loading. Only if loading succeeds does it allocate the packet buffers and point the camera at
 * the map. Later calls branch on that mode: 0 applies placements and upgrades to the map at once,
 * 1 encodes them into the 48-byte packetBuffer for GameState.networkClient, and other modes do
 * neither. tick drives the map each frame until it has a winner, then writes the outcome to
 * GameState.settings.
 */
public final class MapLoader
{
    public TowerMap map;
    public byte[] chunk;
    public byte[] packetBuffer;
    
    public MapLoader(final int mapIndex, final int mapType) {
        this.map = new TowerMap();
        GameState.loadMode = mapType;
        String fileName = null;
        // Type 0 with index 3 gives map3c.tmx, type 1 gives map3m.tmx, and any other type loads
        // menu_map.tmx whatever the index.
        switch (mapType) {
            default: {
                fileName = "menu_map.tmx";
                break;
            }
            case 0: {
                fileName = new StringBuffer().append("map").append(mapIndex).append("c.tmx").toString();
                break;
            }
            case 1: {
                fileName = new StringBuffer().append("map").append(mapIndex).append("m.tmx").toString();
                break;
            }
        }
        // On failure the buffers stay null and the camera is not set, so nothing may send packets
        // through this loader; the cursor and HUD resets below run either way.
        if (!this.map.loadMap(fileName)) {
            GameState.retryLoad();
        }
        else {
            this.packetBuffer = new byte[48];
            this.chunk = new byte[4];
            Screen.startTime = System.currentTimeMillis();
            Screen.frameCounter = 0;
            Camera.setWorld(this.map);
        }
        Buttons.setCursorPosition(-1, -1);
        HudPanel.reset();
    }
    
    public final void placeUnit(final int unitType, final int cellX, final int cellY, final LevelState side) {
        this.placeAt(unitType, cellX, cellY, side.index);
    }
    
    private void placeAt(final int unitType, final int cellX, final int cellY, final int side) {
        // Requests are dropped silently outside mapBounds or while GameState.state is not 1.
        if (!TowerMap.mapBounds.contains(cellX, cellY) || GameState.state != 1) {
            return;
        }
        // A cell is free only when towerIndexGrid holds -1 and the cell is not marked.
        if (TowerMap.towerIndexGrid[cellX][cellY] != -1 || TowerMap.isMarked(cellX, cellY)) {
            return;
        }
        switch (GameState.loadMode) {
            case 0: {
                GameState.world.map.placeTower(unitType, cellX, cellY, side);
                break;
            }
            case 1: {
                // Type 90 carries unitType, cellX, cellY and side in the first four slots; the
                // rest are zero.
                this.sendPacket((byte)90, unitType, cellX, cellY, side, 0, 0, 0, 0, 0, 0, 0);
                break;
            }
        }
    }
    
    public final void tick() {
        // The map updates only while winner is null. A side other than the player's goes to
        // state 8. The player's side on map type 0 sets bit loadArg in settings[0], state 7.
        if (this.map.winner != null) {
            if (this.map.winner != GameState.playerSide) {
                GameState.state = 8;
                GameState.settings[5] = -1;
                GameState.saveSettings();
                return;
            }
            // If the player's side wins while loadMode is not 0, neither branch runs and the map
            // stops updating. Example: loadArg 2 ORs 4 into settings[0].
            if (GameState.loadMode == 0) {
                GameState.settings[0] |= 1 << GameState.loadArg;
                GameState.settings[5] = -1;
                GameState.saveSettings();
                GameState.state = 7;
                return;
            }
        }
        else {
            this.map.update();
        }
    }
    
    /**
     * Mode 1 sends the turret index as message type 91, and mode 0 changes the turret through
     * TowerMap directly; the range and rate methods below do the same with types 92 and 93.
     */
    public final void upgradePower(final int index) {
        if (GameState.loadMode == 1) {
            this.sendPacket((byte)91, index, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        }
        if (GameState.loadMode == 0) {
            TowerMap.upgradeTurretPower(index);
        }
    }
    
    public final void upgradeRange(final int index) {
        if (GameState.loadMode == 1) {
            this.sendPacket((byte)92, index, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        }
        if (GameState.loadMode == 0) {
            TowerMap.upgradeTurretRange(index);
        }
    }
    
    public final void upgradeRate(final int index) {
        if (GameState.loadMode == 1) {
            this.sendPacket((byte)93, index, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        }
        if (GameState.loadMode == 0) {
            TowerMap.upgradeTurretRate(index);
        }
    }
    
    private void sendPacket(final byte type, final int value1, final int value2, final int value3, final int value4, final int value5, final int value6, final int value7, final int value8, final int value9, final int value10, final int value11) {
        // pack the eleven values into the packet buffer, four bytes each
        for (int i = 0; i < 11; ++i) {
            int value = 0;
            switch (i) {
                case 0: {
                    value = value1;
                    break;
                }
                case 1: {
                    value = value2;
                    break;
                }
                case 2: {
                    value = value3;
                    break;
                }
                case 3: {
                    value = value4;
                    break;
                }
                case 4: {
                    value = value5;
                    break;
                }
                case 5: {
                    value = value6;
                    break;
                }
                case 6: {
                    value = value7;
                    break;
                }
                case 7: {
                    value = value8;
                    break;
                }
                case 8: {
                    value = value9;
                    break;
                }
                case 9: {
                    value = value10;
                    break;
                }
                case 10: {
                    value = value11;
                    break;
                }
            }
            // encodeInt's 4 bytes go to offset i × 4, so value3 fills bytes 8 to 11; eleven values
            // fill 44 bytes, and the last 4 of the 48 are never written and stay 0.
            this.chunk = NetworkClient.encodeInt(value);
            int offset = i << 2;
            this.packetBuffer[offset++] = this.chunk[0];
            this.packetBuffer[offset++] = this.chunk[1];
            this.packetBuffer[offset++] = this.chunk[2];
            this.packetBuffer[offset] = this.chunk[3];
        }
        GameState.networkClient.sendMessage(this.packetBuffer, type);
    }
}
