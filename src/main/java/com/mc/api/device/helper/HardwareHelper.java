/*
 * Models one hardware command as a single shared on/off flag plus, for a few kinds, extra fields.
 * The abstract base holds the boolean state, and each nested subclass pins getType to one
 * HardwareCommand constant and adds named getters and setters that read and write that same flag.
 * The static factory maps a HardwareCommand to a fresh subclass instance, so for each of the
 * twelve constants factory(c).getType() returns c. Instances from the factory start with state
 * false and their numeric fields at zero.
 */
package com.mc.api.device.helper;

import com.mc.api.common.HelperBase;

/**
 * Represents input parameters for the device control methods used to initiate
 * device hardware commands.
 *
 */
public abstract class HardwareHelper
    extends HelperBase
{
    /** List of available hardware types */
    public enum HardwareCommand { AUDIO, USB_POWER, BACKLIGHT, CHARGER, BATTERY,
        /**
         * Each of these twelve constants has exactly one nested subclass whose getType returns it
         * and one case in factory below; a constant added here without both would make factory
         * throw.
         */
        FLIP, DATA_CABLE, CAMERA_LIGHT, SIM_SWITCH, RF_SWITCH, LOW_BATTERY, ORIENTATION }

    /** The hardware state (true=enabled and false=disabled) */
    protected boolean state;
    
    /**
     * Every subclass's named getter, such as getBacklightState, returns this value, so reading
     * through the base or through the subclass gives the same answer.
     */
    public boolean getState()
    {
        return state;
    }

    /**
     * Every named setter in the subclasses funnels into this method; OrientationHelper overrides
     * it only to call back here, so the behaviour is the same.
     */
    public void setState(boolean state)
    {
        this.state = state;
    }
    
    /**
     * @return the type of hardware command.
     */
    abstract public HardwareCommand getType();
    
    /**
     * Reset is empty and no subclass overrides it, so state, bufferSize, simSwitchID, orientation
     * and sendString keep whatever values they held.
     */
    @Override
    public void resetToDefault() { }
    
    /**
     * This class is a data structure containing audio 
     * hardware parameters
     *
     */
    public static class AudioHardwareHelper extends HardwareHelper
    {
        /**
         * ENABLED and DISABLED are plain aliases for true and false, so setAudioState(ENABLED, n)
         * is the same as passing true.
         */
        public static final boolean ENABLED = true;
        public static final boolean DISABLED = false;
        
        /**
         * Set only through setAudioState together with the flag; it stays 0 on a factory-made
         * instance until then.
         */
        private int bufferSize;
        
        @Override
        public HardwareHelper.HardwareCommand getType()
        {
            return HardwareCommand.AUDIO;
        }
        
        public int getAudioBufferSize()
        {
            return bufferSize;
        }

        public boolean getAudioState()
        {
            return getState();
        }

        /**
         * Both values are written in one call so the buffer size and the flag change together; the
         * size is stored as given, with no range check.
         */
        public void setAudioState(final boolean enable, final int audioBufferSize)
        {   
            bufferSize = audioBufferSize;
            setState(enable);
        }
    }

    /**
     * This class is a data structure containing USB
     * power hardware parameters
     *
     */
        public static class USBPowerHelper extends HardwareHelper
        {
        /**
         * ON and OFF here, like the paired constants in the classes below, only name true and
         * false for readability at call sites.
         */
        public static final boolean ON = true;
        public static final boolean OFF = false;
        
        @Override
        public HardwareHelper.HardwareCommand getType()
        {
            return HardwareCommand.USB_POWER;
        }
        
        public boolean getUSBPowerState()
        {
            return getState();
        }

        public void setUSBPowerState(final boolean on)
        {
            setState(on);
        }
    }

    /**
     * This class is a data structure containing LCD
     * backlight hardware parameters
     *
     */
        public static class BacklightHelper extends HardwareHelper
        {
        public static final boolean ON = true;
        public static final boolean OFF = false;
        
        @Override
        public HardwareHelper.HardwareCommand getType()
        {
            return HardwareCommand.BACKLIGHT;
        }
        
        public boolean getBacklightState()
        {
            return getState();
        }

        public void setBacklightState(final boolean on)
        {
            setState(on);
        }
    }

    /**
     * This class is a data structure containing power charger
     * hardware parameters
     *
     */
        public static class ChargerHelper extends HardwareHelper
        {
        public static final boolean CONNECTED = true;
        public static final boolean DISCONNECTED = false;
        
        @Override
        public HardwareHelper.HardwareCommand getType()
        {
            return HardwareCommand.CHARGER;
        }
        
        public boolean getChargerState()
        {
            return getState();
        }

        public void setChargerState(final boolean connect)
        {
            setState(connect);
        }
    }

    /**
     * This class is a data structure containing battery hardware
     * parameters
     *
     */
        public static class BatteryHelper extends HardwareHelper
        {
        public static final boolean CONNECTED = true;
        public static final boolean DISCONNECTED = false;
        
        @Override
        public HardwareHelper.HardwareCommand getType()
        {
            return HardwareCommand.BATTERY;
        }
        
        public boolean getBatteryState()
        {
            return getState();
        }

        public void setBatteryState(final boolean connect)
        {
            setState(connect);
        }
    }

    /**
     * This class is a data structure containing flip hardware
     * parameters
     *
     */
        public static class FlipHelper extends HardwareHelper
        {
        /**
         * Here true is OPEN and false is CLOSED, so the default state of false on a factory-made
         * instance reads as closed.
         */
        public static final boolean OPEN = true;
        public static final boolean CLOSED = false;
        
        @Override
        public HardwareHelper.HardwareCommand getType()
        {
            return HardwareCommand.FLIP;
        }
        
        public boolean getFlipState()
        {
            return getState();
        }

        public void setFlipState(final boolean open)
        {
            setState(open);
        }
    }

    /**
     * This class is a data structure containing data cable hardware
     * parameters
     *
     */
        public static class DataCableHelper extends HardwareHelper
        {
        public static final boolean CONNECTED = true;
        public static final boolean DISCONNECTED = false;

        @Override
        public HardwareHelper.HardwareCommand getType()
        {
            return HardwareCommand.DATA_CABLE;
        }
        
        public boolean getDataCableState()
        {
            return getState();
        }

        public void setDataCableState(final boolean connect)
        {
            setState(connect);
        }
    }

    /**
     * This class is a data structure containing camera light hardware
     * parameters
     *
     */
        public static class CameraLightHelper extends HardwareHelper
        {
        public static final boolean ON = true;
        public static final boolean OFF = false;

        @Override
        public HardwareHelper.HardwareCommand getType()
        {
            return HardwareCommand.CAMERA_LIGHT;
        }
        
        public boolean getCameraLightState()
        {
            return getState();
        }

        public void setCameraLightState(final boolean on)
        {
            setState(on);
        }
    }

    /**
     * This class is a data structure containing SIM switch hardware
     * parameters
     *
     */
        public static class SimSwitchHelper extends HardwareHelper
        {
        public static final boolean CONNECTED = true;
        public static final boolean DISCONNECTED = false;
        
        /**
         * Identifies which SIM switch the flag applies to; it is 0 on the no-argument instance the
         * factory creates.
         */
        private int simSwitchID;
        
        public SimSwitchHelper() { }
        
        /**
         * Takes the ID first and the flag second, while setSimSwitchState takes them in the
         * opposite order; for example new SimSwitchHelper(2, true) calls setSimSwitchState(true,
         * 2).
         */
        public SimSwitchHelper(int simSwitchID, boolean connect)
        {
            setSimSwitchState(connect, simSwitchID);
        }
        
        @Override
        public HardwareHelper.HardwareCommand getType()
        {
            return HardwareCommand.SIM_SWITCH;
        }
        
        public int getSimSwitchID()
        {
            return simSwitchID;
        }
        
        public boolean getSimSwitchState()
        {
            return getState();
        }

        /**
         * Writes the ID before the flag in one call, so through this path both always change
         * together.
         */
        public void setSimSwitchState(final boolean connect, final int simSwitchID)
        {
            this.simSwitchID = simSwitchID;
            setState(connect);
        }
    }

    /**
     * This class is a data structure containing RF switch hardware
     * parameters
     *
     */
        public static class RFSwitchHelper extends HardwareHelper
        {
        public static final boolean CONNECTED = true;
        public static final boolean DISCONNECTED = false;
        
        @Override
        public HardwareHelper.HardwareCommand getType()
        {
            return HardwareCommand.RF_SWITCH;
        }
        
        public boolean getRFSwitchState()
        {
            return getState();
        }

        public void setRFSwitchState(final boolean connect)
        {
            setState(connect);
        }
    }

     /**
     * This class is a data structure containing orientation hardware
     * parameters
     *
     */
        public static class OrientationHelper extends HardwareHelper
        {
        /**
         * Plain int with no range check and no named constants; it is 0 on a factory-made
         * instance.
         */
        private int orientation;
        /**
         * Set by setSendString and read back by getString; null until set, and independent of the
         * int orientation.
         */
        private String sendString;
        
        @Override
        public HardwareHelper.HardwareCommand getType()
        {
            return HardwareCommand.ORIENTATION;
        }
        
        public int getOrientation()
        {
            return orientation;
        }
        
        public void setOrientation(int orientation )
        {
            this.orientation = orientation;
        }
        
        /**
         * Despite the parameter name, this stores only the string and does not touch the int
         * orientation field.
         */
        public void setSendString(String orientation )
        {
            this.sendString = orientation;
        }
        
        public String getString()
        {
        	return sendString;
        }
        
        /**
         * This override and setState below only delegate to the base, so the orientation helper's
         * flag behaves exactly like the other subclasses'.
         */
        @Override
		public boolean getState() {
			return super.getState();
		}
        
        @Override
		public void setState(boolean state) {
			super.setState(state);
		}
       
    }

    /**
     * This class is a data structure containing low battery hardware
     * parameters
     *
     */
        public static class LowBatteryHelper extends HardwareHelper
        {
        public static final boolean ENABLED = true;
        public static final boolean DISABLED = false;
        
        @Override
        public HardwareHelper.HardwareCommand getType()
        {
            return HardwareCommand.LOW_BATTERY;
        }
        
        public boolean getLowBatteryState()
        {
            return getState();
        }

        public void setLowBatteryState(final boolean enable)
        {
            setState(enable);
        }
    }

    /**
     * Returns a new helper in default state for the given command; for example
     * factory(HardwareCommand.SIM_SWITCH) gives a SimSwitchHelper with ID 0 and state false, and
     * the caller must cast it to reach setSimSwitchState.
     */
    public static HardwareHelper factory(final HardwareCommand command)
    {
        HardwareHelper helper = null;
        // Switching on a null enum throws NullPointerException before any case is tested, so
        // command must not be null.
        switch( command )
        {
            case AUDIO:
                helper = new AudioHardwareHelper();
                break;
            case USB_POWER:
                helper = new USBPowerHelper();
                break;
            case BACKLIGHT:
                helper = new BacklightHelper();
                break;
            case CHARGER:
                helper = new ChargerHelper();
                break;
            case BATTERY:
                helper = new BatteryHelper();
                break;
            case FLIP:
                helper = new FlipHelper();
                break;
            case DATA_CABLE:
                helper = new DataCableHelper();
                break;
            case CAMERA_LIGHT:
                helper = new CameraLightHelper();
                break;
            case SIM_SWITCH:
                helper = new SimSwitchHelper();
                break;
            case RF_SWITCH:
                helper = new RFSwitchHelper();
                break;
            case LOW_BATTERY:
                helper = new LowBatteryHelper();
                break;
            case ORIENTATION:
                helper = new OrientationHelper();
                break;
            // Reached only for a constant with no case above; every current constant has one, so
            // for today's enum this line does not run.
            default:
            	throw new UnsupportedOperationException("Unrecognized hardware command: "+command);
        }
        
        // Non-null here, because every case assigns helper and the default branch throws.
        return helper;
    }
}
