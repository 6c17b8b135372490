/*
 * Keeps the current virtual key layout in a shared singleton and moves it between three forms: a
 * serialized Parcel stored in GameRecord entries, the in-memory keys list, and hex packets sent to
 * a device through the BLE callback. loadDefaultConfig and selectConfig pick a record, and
 * applyConfig decodes its ISO-8859-1 layout with parseConfig. applyKeys or applyKeysAndSave then
 * copy the keys into the list, sort them by row and may call sendKeyMap. saveConfig writes the
 * list back through serializeKeys, in the field order parseConfig reads. windowWidth and
 * windowHeight must be set first, because scaling divides by them.
 */
package com.sydefen.sydefen.manager;

import android.content.res.Configuration;
import android.os.Parcel;
import android.util.DisplayMetrics;

import com.sydefen.sydefen.application.Application;
import com.sydefen.sydefen.entity.KeyLayout;
import com.sydefen.sydefen.entity.GameRecord;
import com.sydefen.sydefen.entity.VirtualKey;
import com.sydefen.sydefen.entity.VirtualKeyBindJoyStick;
import com.sydefen.sydefen.entity.VirtualKeyCombin;
import com.sydefen.sydefen.entity.VirtualKeyContinue;
import com.sydefen.sydefen.entity.VirtualKeyDirection;
import com.sydefen.sydefen.entity.VirtualKeyJoyStick;
import com.sydefen.sydefen.entity.VirtualKeyUseThree;
import com.sydefen.sydefen.entity.VirtualKeyUseTwo;
import com.sydefen.sydefen.upointble.BleDataCallBackManager;
import com.sydefen.sydefen.upointble.Logger;
import com.sydefen.sydefen.upointble.UpointUtils;
import com.sydefen.sydefen.util.ScreenUtils;
import com.sydefen.sydefen.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class KeyConfigManager {

    /**
     * Created lazily by getInstance; parseConfig reaches it statically to update the radius.
     */
    static KeyConfigManager instance;
    // 悬浮窗窗口尺寸，由外部设置
    public static int windowWidth;
    public static int windowHeight;
    /**
     * Replaced by the chosen record's mode in loadDefaultConfig and selectConfig, and used with
     * the name as the lookup key in saveConfig.
     */
    int configId = 1;
    private int cursorSpeed = 10;
    private int eyeSpeed = 10;
    /**
     * Pixel distance from the pad center to the four generated points and to the A, D, S and W
     * positions in sendKeyMap. It is saved by serializeKeys and restored by parseConfig when the
     * stored value is nonzero.
     */
    private int radius= 260;

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    private List<VirtualKey> keys = new ArrayList<>();//虚拟按键集合，所有的增删改查都针对此集合

    private float scaleX;
    private float scaleY;

    /**
     * The first call constructs the instance; later calls return the same one.
     */
    public static KeyConfigManager getInstance() {
        if (instance == null) {
            instance = new KeyConfigManager();
        }
        return instance;
    }

    public int getCursorSpeed() {
        return cursorSpeed;
    }

    public void setCursorSpeed(int cursorSpeed) {
        this.cursorSpeed = cursorSpeed;
    }

    public int getEyeSpeed() {
        return eyeSpeed;
    }

    public void setEyeSpeed(int eyeSpeed) {
        this.eyeSpeed = eyeSpeed;
    }

    /**
     * 获取界面上的虚拟按键集合，包含多种类型的虚拟按键
     *
     * @return
     */
    public List<VirtualKey> getKeys() {
        // Returns the singleton's live list, not a copy, so callers that change it change the
        // layout directly.
        return getInstance().keys;
    }

    public int getConfigId() {
        return configId;
    }

    /**
     * 应用默认的配置
     * 1、检查上次使用的键位配置名称是什么
     * 2、尝试加载官方配置
     * 3、检查官方是否有配置
     */
    public void loadDefaultConfig() {
        // Lookup order is the cached layout for the current package, then the current config, then
        // the official config with the highest mode.
        GameRecord config = UpointUtils.loadConfig(ConfigManager.getInstance().getPackageName());//获取缓存的键位配置
        if (config == null) {
            // 获取缓存
            config = ConfigManager.getInstance().getCurrentConfig();
        }

        if (config == null) {
            // 获取官方配置
            List<GameRecord> list = ConfigManager.getInstance().getOfficialConfigs(-1);

            if (list != null && list.size() > 0) {
                // Sorts by mode in descending order, so list.get(0) is the entry with the
                // highest mode.
                Collections.sort(list, new Comparator<GameRecord>() {
                    @Override
                    public int compare(GameRecord gameRecord, GameRecord gameRecord1) {
                        if (gameRecord.getMode() < gameRecord1.getMode()) {
                            return 1;
                        } else if (gameRecord.getMode() > gameRecord1.getMode()) {
                            return -1;
                        }
                        return 0;
                    }
                });
                config = list.get(0);
            }
        }

        Logger.log("悬浮窗", "官方配置 -> " + config);

        // When no record is found at all, the keys list stays as it was.
        if (config != null) {
            // The mode value of the chosen record becomes the config id used later by
            // saveConfig.
            configId = config.getMode();
            String layout = config.getSerializedLayout();
            if (StringUtils.isNotEmpty(layout)) {
                try {
                    // ISO-8859-1 turns each char back into one byte, undoing the String that
                    // serializeKeys built from Parcel bytes.
                    applyConfig(config.getName(), layout.getBytes("ISO-8859-1"));
                } catch (Exception e) {
                    // A failure is only printed; loadDefaultConfig does not try another record.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 应用原始按键配置 ，按照一定的规则排序
     *
     * @param configName 配置文件名称
     * @param list       配置文件中保存的键位列表
     */
    public void applyKeys(String configName, List<VirtualKey> list) {
        keys.clear();//拷贝所有虚拟按键到该实例的虚拟按键集合中，所有的增删改查都针对此集合
        // Integer division: windowHeight and windowWidth must be nonzero or this throws
        // ArithmeticException.
        scaleX = 2160 / windowHeight;
        scaleY = 1080 / windowWidth;
        if (list != null) {
            // Keys are added by reference, so the list and the caller share the same VirtualKey
            // objects.
            for (VirtualKey key : list) {
                keys.add(key);
            }

            // Ascending by row; Collections.sort is stable, so keys with equal rows keep their
            // input order.
            Collections.sort(keys, keyComparator);//排序虚拟按键
            // 先读取名字，如果名字有变化才继续下发到设备
            if (!UpointUtils.saveNameIfChanged(configName)) {
                // sendKeyMap gets the caller's list in its original order, while the pad center it
                // reads comes from the sorted this.keys, so both must hold the same keys.
                sendKeyMap(list);
            }
        }
    }

    //重载
    public void applyKeysAndSave(String configName, List<VirtualKey> list, boolean force) {
        keys.clear();//拷贝所有虚拟按键到该实例的虚拟按键集合中，所有的增删改查都针对此集合
        scaleX = 2160 / windowHeight;
        scaleY = 1080 / windowWidth;
        if (list != null) {
            for (VirtualKey key : list) {
                keys.add(key);
            }
            Collections.sort(keys, keyComparator);//排序虚拟按键
            if (force) {
                UpointUtils.saveLastName(configName);
                sendKeyMap(list);
            }
        }
    }


    /**
     * The list is copied first so the four generated points go only into this local list, not into
     * the caller's list or this.keys.
     */
    private void sendKeyMap(List<VirtualKey> keys) {
        keys = new ArrayList<>(keys);
        int times=ScreenUtils.dpToPx(Application.getApp(),21.0F);
        float padCenterX = 0;
        float padCenterY = 0;
        // The pad center is the position of the last key with column 1003; with none it stays at
        // (0, 0).
        if(this.keys != null){
            for (VirtualKey key : this.keys) {
                if (key.getColumn() == 1003) {
                    padCenterX = key.getWidthPx();
                    padCenterY = key.getHeightPx();
                }
                Logger.logDebug("--getKeyCode--" + key.getColumn(), scaleToX(key.getWidthPx()) + "---vkDirectMain--" + scaleToY(key.getHeightPx()));
            }
        }
        StringBuffer buffer = new StringBuffer();
        if (BleDataCallBackManager.getInstance().getCallback() != null) {
            // The clear command is sent before any key packet.
            BleDataCallBackManager.getInstance().getCallback().sendBleData(null, -1);   //为了清除设备上的按键，-1代表清除命令
        }
        //假实体盘--生成
        int startX = (int) padCenterX;
        int startY = (int) padCenterY;
        // The loop places four points at 45, 135, 225 and 315 degrees around the pad center. With
        // center (500, 400) and radius 260, the first is at about (683.8, 583.8).
        int angle=45;
        // An empty layout puts the four points from row 1 on.
        int currentRow=keys.isEmpty() ? 0 : keys.get(keys.size()-1).getRow();
        for (int i = 4; i > 0; i--) {

            VirtualKey keycodeNull = new VirtualKey(11);
            // Rows run from currentRow + 4 down to currentRow + 1 and columns from 253 down to
            // 250, so i = 4 gives row currentRow + 4 and column 253 at 45 degrees.
            keycodeNull.setRow(currentRow + i);
            keycodeNull.setColumn(i + 249);
            keycodeNull.setType(12);


            keycodeNull.setWidthPx((float) (startX + radius * Math.cos(Math.toRadians(angle))));
            keycodeNull.setHeightPx((float) (startY + radius * Math.sin(Math.toRadians(angle))));
            keys.add(keycodeNull);
            angle+=90;
        }



        Logger.logDebug("--KeyCode--", times+"--~~~~~--" + keys.size());

        int packetCount = 0;
        // For type and code values up to 255, each key becomes 12 hex characters: a type byte, a
        // mapped code byte, and then x and y as two-byte values.
        for (int i = 0, len = keys.size(); i < len; i++) {
            VirtualKey key = keys.get(i);
            appendHexByte(buffer, key.getType());
            // Maps the KeyEvent letter codes A–Z (29–54) to 4–29 by subtracting 25; for example,
            // 29 gives 4.
            if (key.getColumn() > 28 && key.getColumn() < 55) {
                appendHexByte(buffer, key.getColumn() - 25);
            } else if (key.getColumn() > 7 && key.getColumn() < 17) {
                appendHexByte(buffer, key.getColumn() + 22);
            } else if (key.getColumn() == 0) {      //虚拟按键计数 0-代表无按键
                appendHexByte(buffer, 0);
            } else if (key.getColumn() == 57) {     //左alt
                appendHexByte(buffer, 230);
            } else if (key.getColumn() == 58) {
                appendHexByte(buffer, 227);
            } else if (key.getColumn() == 59) {     //左shift
                appendHexByte(buffer, 229);
            } else if (key.getColumn() == 60) {
                appendHexByte(buffer, 225);
            } else if (key.getColumn() == 61) {     //Tab
                appendHexByte(buffer, 43);
            } else if (key.getColumn() == 62) {     //Space
                appendHexByte(buffer, 44);
            } else if (key.getColumn() == 66) {     //Enter
                appendHexByte(buffer, 40);
            } else if (key.getColumn() == 111) {    //ESC
                appendHexByte(buffer, 41);
            } else if (key.getColumn() == 113) {    //左ctrl
                appendHexByte(buffer, 228);
            } else if (key.getColumn() == 114) {    //右ctrl
                appendHexByte(buffer, 224);
            } else if (key.getColumn() == 115) {    //caps
                appendHexByte(buffer, 57);
            } else if (key.getColumn() == 131) {    //f1
                appendHexByte(buffer, 58);
            } else if (key.getColumn() == 132) {
                appendHexByte(buffer, 59);
            } else if (key.getColumn() == 133) {
                appendHexByte(buffer, 60);
            } else if (key.getColumn() == 134) {
                appendHexByte(buffer, 61);
            } else if (key.getColumn() == 135) {
                appendHexByte(buffer, 62);
            } else if (key.getColumn() == 136) {
                appendHexByte(buffer, 63);
            } else if (key.getColumn() == 900) {    //`
                appendHexByte(buffer, 53);
            } else if (key.getColumn() == 901) {    //↑
                appendHexByte(buffer, 82);
            } else if (key.getColumn() == 902) {    //↓
                appendHexByte(buffer, 81);
            } else if (key.getColumn() == 903) {    //←
                appendHexByte(buffer, 80);
            } else if (key.getColumn() == 904) {    //→
                appendHexByte(buffer, 79);
            } else {
                // A column without a branch above is sent as is, and appendHexByte then lowers
                // values of 1000 or more by 754, so column 1003 goes out as 249.
                appendHexByte(buffer, key.getColumn());
            }

            // Columns 29, 32, 47 and 51 are the KeyEvent codes for A, D, S and W. Their
            // coordinates come from the pad center offset by radius, not from the key's own
            // position. With center (500, 400) and radius 260, column 29 gets x 240.
            if (key.getColumn() == 29) {//左
                appendHexShort(buffer, scaleToX((int) (padCenterX - radius)));
                appendHexShort(buffer, scaleToY(padCenterY));
            } else if (key.getColumn() == 32) {//右
                appendHexShort(buffer, scaleToX((int) (padCenterX + radius)));
                appendHexShort(buffer, scaleToY(padCenterY));
            } else if (key.getColumn() == 47) {//下
                appendHexShort(buffer, scaleToX(startX));
                appendHexShort(buffer, scaleToY(radius + padCenterY));
            } else if (key.getColumn() == 51) {//上
                appendHexShort(buffer, scaleToX(startX));
                appendHexShort(buffer, scaleToY((int) (padCenterY - radius)));
            } else {
                if (key.getColumn() > 240 && key.getColumn()!=247) {
                    appendHexShort(buffer, scaleToX(key.getWidthPx()));
                    appendHexShort(buffer, scaleToY(key.getHeightPx()));
                } else {
                    appendHexShort(buffer, scaleToX(key.getWidthPx()));
                    appendHexShort(buffer, scaleToY(key.getHeightPx()));
                }
            }

            // A packet is flushed after every third key and after the last key. Each packet
            // carries the total key count, which includes the four generated points.
            packetCount++;
            if (BleDataCallBackManager.getInstance().getCallback() != null &&
                    (packetCount == 3 || i == keys.size() -1)) { //分包发送
                BleDataCallBackManager.getInstance().getCallback().sendBleData(buffer.toString(), keys.size());
                buffer.setLength(0);
                packetCount = 0;
            }
        }
    }

    /**
     * Scales x to a 0–2160 range over windowHeight; with windowHeight 1080, x 500 becomes 1000.
     */
    private int scaleToX(float x) {
        return (int) (x * 2160.0F / windowHeight);
    }

    /**
     * Flips the axis and scales it to 0–1080 over windowWidth; with windowWidth 2340, y 400 gives
     * (2340 − 400) × 1080 / 2340 = 895 after truncation.
     */
    private int scaleToY(float y) {
        return (int) ((windowWidth - y) * 1080.0F / windowWidth);
    }

    private synchronized void appendHexByte(StringBuffer buffer, int value) {
        // Values of 1000 or more are lowered by 754, so 1003 becomes 249 and fits one byte.
        if (value >= 1000) {
            value -= 754;
        }
        String hex = Integer.toHexString(value);
        // Pads a single hex digit to two characters, so 5 becomes "05".
        if (hex.length() == 1) {
            buffer.append("0");
            buffer.append(hex);
        } else {
            buffer.append(hex);
        }
    }

    private synchronized void appendHexShort(StringBuffer buffer, int value) {
        // Negative coordinates are clamped to 0 before encoding.
        value = Math.max(0, value);
        String hex = Integer.toHexString(value);
        Logger.logDebug("--KeyCode--", hex + "--111-〜" + value);
        // Emits the low byte first and then the high byte, each as two hex characters. For 895
        // (0x37f) the output is "7f03"; for 5 it is "0500".
        if (hex.length() == 1) {
            buffer.append("0");
            buffer.append(hex);
            buffer.append("00");
        } else if (hex.length() == 2) {
            buffer.append(hex);
            buffer.append("00");
        } else if (hex.length() == 3) {
            buffer.append(hex.substring(1));
            buffer.append("0");
            buffer.append(hex.substring(0, 1));
        } else {
            buffer.append(hex.substring(2, 4));
            buffer.append(hex.substring(0, 2));
        }
    }

    Comparator<VirtualKey> keyComparator = new Comparator<VirtualKey>() {
        @Override
        public int compare(VirtualKey o1, VirtualKey o2) {
            // Orders keys by row only; column and type do not affect the order.
            return o1.getRow() - o2.getRow();
        }
    };

    /**
     * 从配置文件内容中解析出配置对象
     *
     * @param data
     */
    public static KeyLayout parseConfig(byte[] data) {
        // Any exception is printed and the KeyLayout is still returned, with its keys set only if
        // parsing reached the end.
        KeyLayout keyLayout = new KeyLayout();
        List<VirtualKey> list = new ArrayList<>();
        Parcel parcel = Parcel.obtain();

        try {
            // Resetting the position to 0 makes the reads below start at the first byte of data.
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);

            /**
             * 键列表
             */
            int len = parcel.readInt();
            for (int i = 0; i < len; i++) {
                // Each key is preceded by its type int, which chooses the subclass that reads the
                // rest. Types 3 and 14 share VirtualKeyUseTwo, and unknown types fall back to
                // VirtualKey.
                int type = parcel.readInt();
                VirtualKey key = null;
                if (type == 2) {
                    key = new VirtualKeyBindJoyStick(parcel);
                } else if (type == 1) {
                    key = new VirtualKeyContinue(parcel);
                } else if (type == 3) {
                    key = new VirtualKeyUseTwo(parcel);
                } else if (type == 14) {
                    key = new VirtualKeyUseTwo(parcel);
                } else if (type == 7) {
                    key = new VirtualKeyCombin(parcel);
                } else if (type == 8) {
                    key = new VirtualKeyJoyStick(parcel);
                } else if (type == 10) {
                    key = new VirtualKeyUseThree(parcel);
                } else if (type == 12) {
                    key = new VirtualKeyDirection(parcel);
                } else {
                    key = new VirtualKey(parcel);
                }
                // The type is set after construction so every key carries the value read from the
                // stream.
                key.setType(type);
                list.add(key);
            }

            /**
             * 其它信息
             */
            try {
                // Wrapped separately so a failure here is printed and parsing goes on to the dpi
                // and size fields.
                keyLayout.setCursorSpeed(parcel.readInt());
                keyLayout.setEnabled(parcel.readInt() == 1);
            } catch (Exception e) {
                e.printStackTrace();
            }

            /**
             * dpi，表示这个配置文件通过哪个dpi生成的，会以当前手机的dpi去缩放。
             */
            int cfgDpi = parcel.readInt();

            try {
                int radius = parcel.readInt();
                if (radius != 0) { //半径
                    // Writes straight to the singleton's radius during parsing; a stored zero
                    // leaves the current radius unchanged.
                    KeyConfigManager.getInstance().setRadius(radius);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            /**
             * 配置文件生成时的density，用于还原原始像素值。
             */
            float cfgScale = parcel.readFloat();

            /**
             * 配置文件生成时的窗口宽与高，来判断是否横屏
             */
            int cfgWidth = parcel.readInt();
            int cfgHeight = parcel.readInt();
            int cfgLandscape = parcel.readInt();    //是否横屏
            // Size-based scaling wins when density, width and height were all stored; the dpi
            // ratio below is used only otherwise.
            if (cfgScale != 0 && cfgWidth != 0 && cfgHeight != 0) {
                DisplayMetrics dm = Application.getApp().getResources().getDisplayMetrics();
                // The larger window side is treated as width unless the stored flag is 1, which
                // serializeKeys writes for portrait.
                int screenWidth = Math.max(windowWidth, windowHeight);
                int screenHeight = Math.min(windowWidth, windowHeight);
                if (cfgLandscape == 1) {
                    screenWidth = Math.min(windowWidth, windowHeight);
                    screenHeight = Math.max(windowWidth, windowHeight);
                }
                Logger.log("屏幕适配", "是否横屏 " + (cfgLandscape == 0) + " 配置文件 " + cfgScale + "," + cfgWidth + "," + cfgHeight + "  本地 " + dm.density + "," + screenWidth + "," + screenHeight);
                for (VirtualKey key : list) {
                    int originalWidth = key.getWidth();
                    int originalHeight = key.getHeight();
                    //---先乘以生成配置文件的时候的dp系数，变成原始像素值
                    originalWidth = (int) (originalWidth * cfgScale + 0.5f);
                    originalHeight = (int) (originalHeight * cfgScale + 0.5f);

                    //---再按本地宽高与配置文件宽高的比例缩放
                    originalWidth = originalWidth * screenWidth / cfgWidth;
                    originalHeight = originalHeight * screenHeight / cfgHeight;
                    // Results go to the pixel fields and leave the stored width and height as
                    // read. For example, stored width 100 with cfgScale 2.0 gives 200 px. With
                    // screenWidth 2340 and cfgWidth 1920, that becomes 200 × 2340 / 1920 = 243
                    // after integer division.
                    key.setWidthPx(originalWidth);
                    key.setHeightPx(originalHeight);
                }
            } else if (cfgDpi != 0) {
                try {
                    DisplayMetrics dm = Application.getApp().getResources().getDisplayMetrics();
                    //-- 本地的dpi
                    int localDpi = dm.densityDpi;
                    //-- 配置文件的dpi与当前手机dpi相除，得到比率
                    float rate = ((float) cfgDpi) / localDpi;
                    Logger.log("悬浮窗", dm.scaledDensity + " 本机dpi " + localDpi + ",cfgDpi=" + cfgDpi + ", rate = " + rate + ", w=" + dm.widthPixels + ", h=" + dm.heightPixels);
                    //-- 将每个按键进行缩放
                    for (VirtualKey key : list) {
                        key.setWidth((int) (key.getWidth() * rate));
                        key.setHeight((int) (key.getHeight() * rate));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Logger.log("悬浮窗", Arrays.toString(list.toArray()));
            keyLayout.setKeys(list);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Recycled in finally so the Parcel is returned on both success and failure.
            parcel.recycle();
        }

        return keyLayout;
    }

    /**
     * 应用配置
     */
    public void applyConfig(String name, byte[] content) {
        // cursorSpeed and enabled are taken from the layout before the keys are applied.
        KeyLayout keyLayout = parseConfig(content);
        List<VirtualKey> list = keyLayout.getKeys();
        cursorSpeed = keyLayout.getCursorSpeed();
        enabled = keyLayout.isEnabled();
        List<VirtualKey> keys = new ArrayList<>();
        // If the layout has no key list, an empty list is passed and applyKeys then clears the
        // current keys.
        if (list != null) {
            for (VirtualKey key : list) {
                keys.add(key);
            }
        }
        applyKeys(name, keys);
    }

    /**
     * 选择按键配置
     */
    public void selectConfig(int cfgId) {
        // Set before the lookup so getOfficialConfigs below is queried with the requested id.
        this.configId = cfgId;
        GameRecord config = ConfigManager.getInstance().getConfigByType(cfgId);
        if (config == null) {
            List<GameRecord> list = ConfigManager.getInstance().getOfficialConfigs(configId);
            if (list != null && list.size() > 0) {
                // Unlike loadDefaultConfig, the fallback takes the first official record as
                // returned, without sorting by mode.
                config = list.get(0);
            }
        }

        if (config != null) {
            // configId can differ from cfgId if the record's mode value differs.
            configId = config.getMode();
            String layout = config.getSerializedLayout();
            // A record whose layout is null leaves the current keys unchanged.
            try {
                applyConfig(config.getName(), layout.getBytes("ISO-8859-1"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // With no record found, the keys are cleared locally and nothing is sent to the
            // device.
            clearKeys();
        }
    }

    /**
     * 清空按键
     */
    private void clearKeys() {
        keys.clear();
    }

    /**
     * 序列化操作，生成配置文件
     *
     * @return
     */
    private String serializeKeys() {
        Parcel parcel = Parcel.obtain();
        // Stays empty if serialization throws, so saveConfig would store an empty layout.
        String result = "";
        try {
            int len = keys.size();
            parcel.writeInt(len);
            for (int i = 0; i < len; i++) {
                VirtualKey k = keys.get(i);
                if (k.getType() == 6) {
                    Logger.log("屏幕适配", "滚轮 -> " + k.getRow() + "," + k.getColumn() + "," + k.getWidth() + "," + k.getHeight());
                }
                // The type is written before each key's own fields, matching the order in which
                // parseConfig reads them.
                parcel.writeInt(k.getType());
                k.writeToParcel(parcel, 0);
            }

            /**
             * 其它信息
             */
            parcel.writeInt(cursorSpeed);
            parcel.writeInt(enabled ? 1 : 0);

            /**
             * 该配置文件是基于哪个dpi
             */
            DisplayMetrics dm = Application.getApp().getResources().getDisplayMetrics();
            // After the keys come cursorSpeed, enabled, dpi, radius, density, width, height and
            // the orientation flag; parseConfig reads them in exactly this order.
            parcel.writeInt(dm.densityDpi);
            parcel.writeInt(radius);
            /**
             * 该配置文件基于哪个dp
             */
            parcel.writeFloat(dm.density);
            int orientation = Application.getApp().getResources().getConfiguration().orientation;
            Logger.log("屏幕适配", "confgDensity=" + dm.density + ",cfgWindnowW=" + windowWidth + ",cfgWindowH=" + windowHeight);
            // The flag is 0 for landscape and 1 for portrait; width is stored as the larger side
            // for landscape and the smaller side for portrait.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                parcel.writeInt(Math.max(windowWidth, windowHeight));
                parcel.writeInt(Math.min(windowWidth, windowHeight));
                parcel.writeInt(0);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                parcel.writeInt(Math.min(windowWidth, windowHeight));
                parcel.writeInt(Math.max(windowWidth, windowHeight));
                parcel.writeInt(1);
            }

            byte[] data = parcel.marshall();
            // ISO-8859-1 maps each byte 0–255 to one char, so getBytes with the same charset
            // restores the bytes exactly.
            result = new String(data, "ISO-8859-1");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            parcel.recycle();
        }
        return result;
    }

    /**
     * 根据名称，版本，保存配置文件
     *
     * @param name
     */
    public void saveConfig(String name) {
        // configExists reports whether a config with this name and id existed; the result picks
        // between overwriting and adding.
        boolean isExist = ConfigManager.getInstance().configExists(name, configId);
        Logger.log("悬浮窗", "判断配置文件名称是否已经存在 " + isExist);
        if (isExist) {
            // Both branches serialize the current keys, cursorSpeed, enabled and radius at call
            // time.
            ConfigManager.getInstance().saveConfig(name, configId, serializeKeys());

        } else {
            ConfigManager.getInstance().addConfig(name, configId, serializeKeys());
        }
    }

    /**
     * Set from the parsed layout in applyConfig and stored by serializeKeys as 1 or 0.
     */
    boolean enabled = true;

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
