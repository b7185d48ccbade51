package com.mc.test.script;

import com.mc.common.Stringtable;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.ensemble.EnsembleManager;
import com.mc.obmodel.Device;
import com.mc.obmodel.Script;
import com.mc.obmodel.ScriptElement;
import com.mc.script.commands.element.ElementInstance;
import com.mc.test.common.AbstractResultRecorder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;

public class ScriptResultRecorder extends AbstractResultRecorder implements ITestCallback{

	// if you want to change the order of phone image capture, you might be doing
	// it in the eventTestStatusAtStepStart and eventTestStatusAtStepEnd
	
	public ScriptResultRecorder(Script script, Device[] devices,
			EnsembleManager ensembleManager, boolean localImages) {
		super(script, devices, ensembleManager, localImages);
	}

	public ScriptResultRecorder(Script script, Device[] devices,
			EnsembleManager ensembleManager, boolean localImages, int groupNum) {
		super(script, devices, ensembleManager, localImages, groupNum);
	}

	@Override
	public void eventTestStatusAtStepStart(DeviceIF deviceIF, int scriptID,
			int stepID, String stepDesc, Map<String, String> variables, int originalPos) {

		long timeOffset = (System.nanoTime() - m_startTimeInNanoSeconds) / 1000000;
		m_stepNumbers++;

		ScriptResultStepLocal scriptResultStep = new ScriptResultStepLocal();

		scriptResultStep.setScriptElementId(stepID);
		scriptResultStep.setStepNumber(m_stepNumbers);

		scriptResultStep.setStartOffsetInMilliseconds((int) timeOffset);
		scriptResultStep.setVariables(variables);
		scriptResultStep.setEndOffsetInMilliseconds((int) timeOffset);

		ScriptElement scriptElement = (ScriptElement) m_script.getDataAccess()
				.findObject(ScriptElement.class, stepID);

		if (scriptElement != null) {

			int slotIndex = originalPos;			
			
			scriptResultStep.setSlotIndex(slotIndex);

			ElementInstance elementInstance = ElementInstance.elementFactory(
					scriptElement, true);

			if (elementInstance != null) {

				elementInstance.cleanup();

				DeviceIF deviceInterface = m_ensembleManager
						.getDeviceInterface(deviceIF.getDevice());

				m_imageFrameIndex = deviceInterface.getVideoFrameID();

				// does this step has a check point?
				if (elementInstance.getCheckPoint()) {

					// get device screen shot

					byte[] barrNewImage = null;
					
					try 
					{
					barrNewImage = getDeviceImage(deviceIF.getDevice());
					}
					catch (Exception e)
					{
						
					}

					if (barrNewImage != null) {
						
						try 
						{
							barrNewImage = rotateImage(barrNewImage, deviceIF);						
						}
						catch (Exception e)
						{
							e.printStackTrace();						
						}

						// compare new image with the last image
						boolean bImageIsIdentical = true;
						if (m_barrLastImage != null && m_barrLastImage.length == barrNewImage.length) {
							// compare the images only if we have a previous capture of the same size,
							// otherwise we assume a difference
							for (int i = 0; i < barrNewImage.length; i++) {
								if (barrNewImage[i] != m_barrLastImage[i]) {
									bImageIsIdentical = false;
									break;
								}
							}
						} else {
							bImageIsIdentical = false;
						}

						if (!bImageIsIdentical) {
							
							m_iStepID = stepID;
							m_iImageLocation = 1;
							
							scriptResultStep.setStartPhoneImage(barrNewImage);

							if (barrNewImage != null) {
								// save as last image
								m_barrLastImage = new byte[barrNewImage.length];
								System.arraycopy(barrNewImage, 0,
										m_barrLastImage, 0, barrNewImage.length);
							}

						} else {
							// if the image returned is identical we send a place holder as the
							// image so the server knows (more or less) which is the same as what
							// image

							// the place holder is the letters MCPIR, the image location and then the step id. 
							try {
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								DataOutputStream dos = new DataOutputStream(baos);
								dos.writeChars("MCPIR");
								dos.writeInt(m_iImageLocation);
								dos.writeInt(m_iStepID);
								dos.close();
								scriptResultStep.setStartPhoneImage(baos.toByteArray());
							} catch (IOException ioe) {
							}
						}
					} else {
						m_returnCode = "Exception";
					}
				}
			}
		}


		m_currentScriptResultStep = scriptResultStep;
		m_resultSteps.addElement(m_currentScriptResultStep);

		// lets log any variables we have
		m_resultVariables = new Stringtable();
		for (String key : variables.keySet()) {
			m_resultVariables.put(key, variables.get(key));
		}

	}
	
	@Override
	public void eventTestStatusAtStepEnd(DeviceIF deviceIF, int scriptID,
			int stepID, String stepDesc, Map<String, String> variables, int originalPos) {

		if (m_currentScriptResultStep != null) {
			if (m_currentScriptResultStep.getScriptElementId() == stepID) {

				long timeOffset = (System.nanoTime() - m_startTimeInNanoSeconds) / 1000000;
				 
				m_currentScriptResultStep.setEndOffsetInMilliseconds((int) timeOffset);

				DeviceIF deviceInterface = m_ensembleManager
						.getDeviceInterface(deviceIF.getDevice());
				m_imageFrameIndex = deviceInterface.getVideoFrameID();

				// got a device image before?
				if (m_currentScriptResultStep.getStartPhoneImage() != null) {

					// get the ScriptElement that started this m_currentScriptResultStep
					ScriptElement scriptElement = (ScriptElement) m_script.getDataAccess()
							.findObject(ScriptElement.class, stepID);

					// get device screen shot

					byte[]  barrNewImage = null;
					
					try 
					{
						barrNewImage = getDeviceImage(deviceIF.getDevice());
					}
					catch (Exception e)
					{
						
					}

					if (barrNewImage == null) {
						// reset method wont save this to DB
						m_returnCode = "Exception";
						m_currentScriptResultStep = null;
						return;
					}

					// compare new image with the last image
					boolean bImageIsIdentical = true;
					if (m_barrLastImage != null && m_barrLastImage.length == barrNewImage.length) {
						// compare the images only if we have a previous capture of the same size,
						// otherwise we assume a difference
						for (int i = 0; i < barrNewImage.length; i++) {
							if (barrNewImage[i] != m_barrLastImage[i]) {
								bImageIsIdentical = false;
								break;
							}
						}
					} else {
						bImageIsIdentical = false;
					}

					if (!bImageIsIdentical) {
						// send the image to DB
						
						m_iStepID = stepID;
						m_iImageLocation = 2;
						
						try 
						{
							barrNewImage = rotateImage(barrNewImage, deviceIF);						
						}
						catch (Exception e)
						{
							e.printStackTrace();						
						}
						
						m_currentScriptResultStep.setEndPhoneImage(barrNewImage);

						m_barrLastImage = new byte[barrNewImage.length];
						System.arraycopy(barrNewImage, 0, m_barrLastImage, 0,
								barrNewImage.length);
					} else {
						// if the image returned is identical we send a place holder as the
						// image so the server knows (more or less) which is the same as what
						// image
						
						// the place holder is the letters MCPIR, the image location and then the step id. 
						try {
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							DataOutputStream dos = new DataOutputStream(baos);
							dos.writeChars("MCPIR");
							dos.writeInt(m_iImageLocation);
							dos.writeInt(m_iStepID);
							dos.close();
							m_currentScriptResultStep.setEndPhoneImage(baos.toByteArray());
						} catch (IOException ioe) {
						}
						
					}
				}

				// reset the m_currentScriptResultStep
				m_currentScriptResultStep = null;
			}
		}

	}
	
	@Override
	public synchronized void wakeup() {
		// Empty Method
	}

	@Override
	public void setTimeInMilliseconds(String key, int value) {
		// Empty Method
	}

	@Override
	public void setStartNow(String timerName) {
		// Empty Method
	}

	@Override
	public void setEndNow(String timerName) {
		// Empty Method
	}

	@Override
	public int getTimeInMilliseconds(String key) {
		return 0;
	}
	
	public ScriptResultStepLocal getResultStepLocal(){
		return m_currentScriptResultStep;
	}
	
	// re-encodes the image as JPEG
	public byte[] rotateImage(byte[] imageData, DeviceIF m_deviceIF) throws Exception
	{	
		if(imageData != null){
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(
					imageData));
			
			ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
			
	
			ImageIO.write(image, "jpg", outBytes);
		
			imageData = outBytes.toByteArray();	
			
			return imageData;		
		}
		
		return null;
	}
}
