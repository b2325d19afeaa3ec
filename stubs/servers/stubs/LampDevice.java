package stubs;

/**
 * Stands in for the light strip's Bluetooth device (the lamp page's; not rebuilt): CarDevice's
 * link and protocol, and the lamp's own commands, each a frame with one value byte: 2 brightness,
 * 3 speed, 4 direction, 5 effect, 0xAA mode. The lamp takes the value into its state and answers
 * [cmd, 1]. Every other frame (the car's commands, INFO, STATUS) goes on to CarDevice.
 */
public class LampDevice extends CarDevice {

    public int brightness = -1;
    public int speed = -1;
    public int direction;
    public int effect;
    public int mode;

    public LampDevice(String terminalId, String mac) {
        super(terminalId, mac);
    }

    /** A lamp command carries one value byte; the car's commands 2..5 carry none. */
    @Override
    protected void answer(int cmd, byte[] payload) {
        if (payload.length == 1 && set(cmd, payload[0] & 0xFF)) {
            notifyBytes(frame(cmd, (byte) 1));
        } else {
            super.answer(cmd, payload);
        }
    }

    /** Takes a lamp command's value; false when cmd is not the lamp's. */
    private boolean set(int cmd, int value) {
        switch (cmd) {
            case 2:
                brightness = value;
                break;
            case 3:
                speed = value;
                break;
            case 4:
                direction = value;
                break;
            case 5:
                effect = value;
                break;
            case 0xAA:
                mode = value;
                break;
            default:
                return false;
        }
        return true;
    }
}
