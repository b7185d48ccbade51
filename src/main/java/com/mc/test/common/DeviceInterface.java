package com.mc.test.common;

import com.mc.common.FileUtil;
import com.mc.common.Log;
import com.mc.common.device_bridge.DeviceImageUtils;
import com.mc.common.device_bridge.Orientation;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.ensemble.EnsembleManager;
import com.mc.common.ensemble.ImageWrapper;
import com.mc.common.util.DeviceCapabilityUtils;
import com.mc.common.util.image.InvalidSnapshotRetrievedException;
import com.mc.device.commands.DeviceCommandList;
import com.mc.netobjects.CacheImageHeaders;
import com.mc.netobjects.HardwareControl;
import com.mc.netobjects.ImageHeaderID;
import com.mc.netobjects.ResetDeviceRequest;
import com.mc.netobjects.SelectLinkResponse;
import com.mc.netobjects.SelectWebLink;
import com.mc.netobjects.ServerWaitReset;
import com.mc.netobjects.ServerWaitTime;
import com.mc.obmodel.Device;
import com.mc.obmodel.DeviceType;
import com.mc.test.common.exception.UserInterrupt;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;

import javax.imageio.ImageIO;

/**
 * Parent class for a devices toolbox. This class provides common utilities that
 * all devices can share on the project spaces.
 */
public abstract class DeviceInterface extends OldDeviceInterface {
	protected boolean m_shutdown = false;
	protected String m_shutdownReason = null;
	protected DeviceIF m_deviceIF;
	protected Device m_device;
	protected EnsembleManager m_ensembleManager;

	/**
	 * Resolves the DeviceIF once, at construction. Later calls all use this cached interface.
	 */
	protected DeviceInterface(AbstractTestManager testManager,
			EnsembleManager ensembleManager, Device device, int originalPosition) {
		super(testManager, originalPosition);
		m_ensembleManager = ensembleManager;
		m_device = device;
		m_deviceIF = m_ensembleManager.getDeviceInterface(m_device);
	}

	/** Gets the device interface toolbox to allow for special commands. */
	@Override
	public DeviceIF getDeviceIF() {
		return m_deviceIF;
	}

	/**
	 * @return DeviceCommandList
	 */
	public DeviceCommandList getCommandList() {
		return (DeviceCommandList) m_deviceIF
				.getCommandList(DeviceCommandList.deviceCommandListCreator);
	}

	/**
	 * Tests whether the device matches the name passed in by the test.
	 * 
	 * @param deviceName
	 * @return boolean
	 */
	public boolean compareDeviceName(String deviceName) {
		boolean retValue = false;

		// Get the DeviceIF
		Device device = m_deviceIF.getDevice();

		// The comparison is case-sensitive. A null deviceName gives false, but the device's own
		// name must not be null.
		if (device.getName().equals(deviceName)) {
			retValue = true;
		}

		return retValue;
	}

	/**
	 * Request the client to select the web link to activate. The web link must
	 * be unique in name.
	 * 
	 * @param webLink
	 *            Name of web link.
	 * @return True if present and selected.
	 */
	public boolean selectWebLink(String webLink) {
		SelectWebLink selectLink = new SelectWebLink();
		selectLink.setLinkName(webLink);

		// A null response means the link was not found, so the method returns false.
		SelectLinkResponse linkResponse = SelectLinkResponse
				.factory(selectLink.sendSync(m_deviceIF, 120));
		if (linkResponse != null) {
			return linkResponse.getFoundLink();
		}
		return false;
	}

	/**
	 * Resets the application on the client side.
	 */
	public void reset() {
		ResetDeviceRequest resetRequest = new ResetDeviceRequest();
		resetRequest.sendSync(m_deviceIF, 120);
	}

	/**
	 * Suspend thread for a specified length of time.
	 * 
	 * @param secTimeout
	 *            second to wait
	 */
	public void waitTime(final int secTimeout) {
		// The wait runs in one-second slices so that a stopImmediate request is noticed within
		// about a second. Zero or a negative value does not wait.
		for (int iSec = 0; iSec < secTimeout; iSec++) {
			if (sleep(1000) == false) {
				break;
			}
		}
	}

	/**
	 * Suspend thread for a specified length of time.
	 * 
	 * @param milTimeout
	 *            millisecond to wait
	 */
	public void waitTimeMillis(int milTimeout) {
		// The wait runs in one-second slices while more than 1001 ms remain, then sleeps the rest.
		// For example, 2500 becomes 1000 + 1000 + 500, while 1001 is slept in one call. After an
		// interrupt, the final sleep returns at once because the interrupt flag was restored.
		while (milTimeout > 1001) {
			if (sleep(1000) == false) {
				break;
			}
			milTimeout -= 1000;
		}
		if (milTimeout > 0) {
			sleep(milTimeout);
		}
	}

	/**
	 * Sets virtual controller of device using DataAccess to a reset:
	 * scheduleTime, activeTime, downTime, iterateTime
	 */
	public void serverWaitReset() {
		ServerWaitReset reset = new ServerWaitReset();
		reset.send(m_deviceIF);
	}

	/**
	 * Sets the wait time for the next to occur to the specified time.
	 * 
	 * @param milliSecond
	 *            Time to wait for next event.
	 */
	public void serverWaitTime(final int milliSecond) {
		ServerWaitTime timer = new ServerWaitTime();
		timer.setWaitTime(milliSecond);
		timer.send(m_deviceIF);
	}

	/**
	 * Returns a snapshot of the device in 2D integer array format.
	 * 
	 * @return 2D integer array
	 */
	public int[][] getSnapshot() {
		// Get the size of the image
		Device device = m_deviceIF.getDevice();
		DeviceType deviceType = device.getDeviceType();
		Dimension screenSize = DeviceImageUtils.getLcdImageSize(device);

		// The simultaneous-display size takes priority over the flip state. The closed LCD size is
		// used only when there is no simultaneous display.
		if (m_deviceIF.getDevice().getIsSimulDisplay()
				&& m_deviceIF.getDevice().getInitSecDevIF()) {
			screenSize = new Dimension(deviceType.getScreenWidthSimul(),
					deviceType.getScreenHeightSimul());
		} else {
			if (m_deviceIF.getFlipClosed()) {
				screenSize = DeviceImageUtils.getLcdImageSizeClosed(device);
			}
		}

		// A live capture is tried only on a primary-locked device. In every other case, and when
		// the capture fails, an all-black array of the screen size is returned.
		if (m_deviceIF != null && m_deviceIF.getIsLockedPrimary()) {
			ImageWrapper visibleImage = null;
			try {
				visibleImage = m_deviceIF.getTivoControlManager()
						.captureFullSizeSnapshot();
			} catch (InvalidSnapshotRetrievedException e) {
				Log.error(e.getMessage());
			}

			if (visibleImage != null) {
				final BufferedImage image = visibleImage.getBufferedImage();
				final int[][] imageData = new int[screenSize.height][];
				// Only the screenSize area is copied, so the captured image must be at least that
				// large or getRGB throws.
				for (int iY = 0; iY < screenSize.height; iY++) {
					imageData[iY] = new int[screenSize.width];
					for (int iX = 0; iX < screenSize.width; iX++) {
						imageData[iY][iX] = image.getRGB(iX, iY);
					}
				}
				return imageData;
			}
		}

		final int[][] imageData = new int[screenSize.height][];
		for (int iY = 0; iY < screenSize.height; iY++) {
			imageData[iY] = new int[screenSize.width];
			for (int iX = 0; iX < screenSize.width; iX++) {
				imageData[iY][iX] = 0x00000000; // Represents black, to signify
												// empty image
			}
		}
		return imageData;
	}

	/**
	 * Convert the current snapshot to JPEG format and save to the specified
	 * file of the format <b>filename.jpg</b>.
	 * 
	 * @param fileName
	 *            path and name of the output file
	 * @return true if the file was successfully written
	 *         <p>
	 *         <b>throws</b> UserInterrupt
	 */
	public boolean saveSnapshotAsJPG(final String fileName) {
		final int[][] imageData = getSnapshot();
		final int height = imageData.length;
		// Assumes at least one row, since row 0 is read to find the width.
		final int width = imageData[0].length;

		// TYPE_INT_RGB drops any alpha from the snapshot values before JPEG encoding.
		final BufferedImage m_lcdImage = new BufferedImage(width, height,
				BufferedImage.TYPE_INT_RGB);
		for (int iY = 0; iY < height; iY++) {
			for (int iX = 0; iX < width; iX++) {
				m_lcdImage.setRGB(iX, iY, imageData[iY][iX]);
			}
		}
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// Keeps ImageIO from using disk cache files. The whole JPEG is encoded in memory first, so
		// nothing is written to fileName if encoding fails or no writer exists.
		ImageIO.setUseCache(false);

		boolean fileSaved;
		try {
			fileSaved = ImageIO.write(m_lcdImage, "jpg", outputStream);

			if (fileSaved) {
				fileSaved = FileUtil.writeFileBytes(fileName,
						outputStream.toByteArray());
			}
		} catch (final IOException e) {
			// if something went wrong with writing the image, then abort
			Log.error(e);
			fileSaved = false;
		}

		return fileSaved;
	}

	/**
	 * Shutdown the script immediately. The next sleep or shutdown check throws
	 * a UserInterrupt carrying the given reason.
	 * 
	 * @param shutdownReason
	 *            this will be the reason displayed.
	 */
	public void stopImmediate(final String shutdownReason) {
		// Only sets flags. The UserInterrupt is thrown later, from the next sleep or checkShutdown
		// on the script thread.
		m_shutdown = true;
		m_shutdownReason = shutdownReason;
	}

	/**
	 * Changes the emulated hardware state of the device and sends it to the
	 * client.
	 * 
	 * @param hardwareFeature
	 *            the hardware feature to set
	 * @param connectHardware
	 *            true turns that hardware on
	 * @param orientationState
	 *            the orientation to change to
	 * @param sendString
	 *            character string to be sent to device as if it were typed,
	 *            only for orientation changes. It is typed with an inter-key
	 *            delay of 200ms and a key press time of 300ms.
	 * @param enableFlip
	 *            flip the phone to closed state
	 */
	public void controlHardware(final int hardwareFeature,
			final boolean connectHardware, final int orientationState,
			final String sendString, final boolean enableFlip) {
		// process hardware state change
		HardwareControl hardwareState = m_deviceIF.getHardwareState();

		// Feature ids: 0 wall power, 1 battery, 2 flip (false opens, true closes vertically), 3
		// data cable, 4 bright LED, 8 explicit orientation. Any other id changes nothing, but the
		// state is still sent.
		if (hardwareFeature == 0) {
			hardwareState.setEnableWallPower(connectHardware);
		} else if (hardwareFeature == 1) {
			hardwareState.setEnableBattery(connectHardware);
		} else if (hardwareFeature == 2) {
			if (connectHardware == false) {
				hardwareState.setOrientationState(Orientation.OPEN.getNetID());
			} else {
				hardwareState.setOrientationState(Orientation.CLOSED_VERTICAL
						.getNetID());
			}
		} else if (hardwareFeature == 3) {
			hardwareState.setEnableDataCable(connectHardware);
		} else if (hardwareFeature == 4) {
			hardwareState.setEnableBrightLED(connectHardware);
		} else if (hardwareFeature == 8) {
			hardwareState.setOrientationState(orientationState);
		} else if (m_deviceIF.getDevice().getSimCard() != null) {
			// feature ids are shifted by one when a SIM card is present
			if (hardwareFeature == 6) {
				hardwareState.setEnableRfSwitch(connectHardware);
			} else if (hardwareFeature == 7) {
				hardwareState.setEnableLowBattery(connectHardware);
			}
		} else {
			if (hardwareFeature == 5) {
				hardwareState.setEnableRfSwitch(connectHardware);
			} else if (hardwareFeature == 6) {
				hardwareState.setEnableLowBattery(connectHardware);
			}
		}

		// send the modified state
		m_deviceIF.sendHardwareState();

		// Check if need to enter the text
		if (hardwareFeature == 8) {
			// Typing happens only after the new orientation has been sent. sendString is used only
			// for feature 8.
			m_deviceIF.getKeyManager().sendString(sendString, "Alpha", 200,
					300);
		}
	}

	/**
	 * Gets the Device Name that this handler is controlling.
	 * 
	 * @return String
	 */
	public String getName() {
		return m_deviceIF.getDevice().getName();
	}

	/**
	 * Gets the Cell Number of the Device that this handler is controlling
	 * 
	 * @return String
	 */
	public String getPhoneNumber() {
		return m_deviceIF.getDevice().getPhoneNumber();
	}

	/**
	 * Returns the carrier ID for this device. This is a generic device carrier.
	 * 
	 * @return String
	 */
	public String getCarrier() {
		return m_deviceIF.getDevice().getDeviceType().getCarrierID();
	}

	/**
	 * Returns the the ENSEMBLE location for this device.
	 * 
	 * @return String
	 */
	public String getLocation() {
		return m_deviceIF.getDevice().getEnsemble().getLocation();
	}

	/**
	 * Returns the ENSEMBLE hostname for this device.
	 * 
	 * @return String
	 */
	public String getHostname() {
		return m_deviceIF.getDevice().getEnsemble().getHostname();
	}

	/** convenience method. Returns width of screen in pixels. */
	public int getScreenWidth() {
		// Get the size of the image
		Dimension screenSize = DeviceImageUtils
				.getLcdImageSize(m_deviceIF.getDevice());
		return screenSize.width;
	}

	/** convenience method. Returns height of screen in pixels. */
	public int getScreenHeight() {
		// Get the size of the image
		Dimension screenSize = DeviceImageUtils
				.getLcdImageSize(m_deviceIF.getDevice());
		return screenSize.height;
	}

	/**
	 * Returns the Hexadecimal ESN of the device.
	 * 
	 * @return ESN in hexadecimal format
	 */
	public String getESNHex() {
		return m_deviceIF.getDevice().getDeviceEsnHex();
	}

	/**
	 * Returns the decimal ESN (IMEI) of this device.
	 * 
	 * @return IMEI as String
	 */
	public String getIMEI() {
		return m_deviceIF.getDevice().getDeviceEsnDec();
	}

	/**
	 * Throws a UserInterrupt if stopImmediate was requested.
	 */
	@Override
	protected void checkShutdown() {
		if (m_shutdown) {
			throw new UserInterrupt(m_shutdownReason);
		}
	}

	/**
	 * 
	 * @param millis
	 * @return false if the thread was interrupted while sleeping
	 */
	protected boolean sleep(int millis) {
		// The shutdown flag is checked both before and after the sleep, so a stop requested during
		// the sleep still interrupts at once afterwards.
		checkShutdown();
		try {
			Thread.sleep(millis);
			checkShutdown();
			return true;
		} catch (InterruptedException ex) {
			// Restores the interrupt flag so that callers and later sleeps can see it.
			Thread.currentThread().interrupt();
			return false;
		}
	}

	/**
	 * Determines whether the device associated with this DeviceInterface
	 * supports the provided capability ID.
	 * 
	 * @param featureId
	 * @return True if the device supports the associated capability.
	 */
	public boolean isFeatureSupported(final String featureId) {
		return DeviceCapabilityUtils.supportsCapability(featureId, m_device);
	}

	/**
	 * Pre-caches image artifacts so that the same image does not have to be
	 * captured multiple times.
	 * 
	 * @param imageHeaderIDs
	 * @return true if the cache request was sent
	 */
	public boolean cacheImageData(final Collection<String> imageHeaderIDs) {
		// Returns false without contacting the ensemble when there is no interface or no data
		// access.
		if (m_deviceIF == null || m_deviceIF.getDataAccess() == null) {
			Log.error("Unable to send cache Image request as device IF is null");
			return false;
		}

		// Connects before the request is built and sent. An empty collection still sends a request
		// with no IDs.
		m_deviceIF.connectToEnsemble(false);

		CacheImageHeaders cacheImageHeaderRequest = new CacheImageHeaders();

		for (String imageHeaderID : imageHeaderIDs) {
			ImageHeaderID imageHeaderIDObject = cacheImageHeaderRequest
					.growImageHeaderID();
			imageHeaderIDObject.setImageID(imageHeaderID);
		}

		cacheImageHeaderRequest.send(m_deviceIF);

		return true;
	}

}
