package com.mc.api.examples;

import com.mc.api.common.GlobalContext;
import com.mc.api.device.Device;
import com.mc.api.device.exception.DeviceExecutionException;
import com.mc.api.script.IScriptContext;
import com.mc.api.script.ScriptReturn;
import com.mc.api.script.exception.ScriptFailureException;
import com.mc.api.script.result.ResultManager;
import com.mc.api.script.result.ScriptResult;
import com.mc.api.script.result.ScriptResultProof;
import com.mc.api.script.result.ScriptResultStep;
import com.mc.api.testcase.TestCase;
import com.mc.common.Log;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collection;

import javax.imageio.ImageIO;

public class ExampleTestCase extends TestCase {

	/**
	 * The single instance used by main. The constructor is private, and this is the only place it
	 * is called.
	 */
	private static final ExampleTestCase instance = new ExampleTestCase();
	
	/**
	 * Since TestCase implementations should handle the creation of the
	 * child script steps inside their execute(device) method, there is
	 * no need to create a constructor that takes in child ScriptSteps.
	 */
	private ExampleTestCase() {

	}
	
	
	/**
	 * This is how a TestCase can be run.  Note that this only works with Tests and 
	 * not with Actions.
	 */
	public static void main(String[] args) throws ScriptFailureException {
		Device device = getPrimaryDeviceFromArgs(args);
		// Locks only when a device was found. The finally block repeats the same check.
		if(device != null) 
			device.lock();
		
		// execute this TestCase, using the instance created above
		final TestCase testCase = instance;
		
		try {
			ScriptResult result = testCase.execute(device);
			System.out.println(testCase.getClass().getName() + " Result is: " + result);

			// Save the result and images if a step failed
			final ScriptResultStep failedStep = findFailedStep(result);
			// Nothing is saved when no step failed, because findFailedStep then returns null.
			if (failedStep != null) {
				System.err.println("Test case " + testCase + " failed on step " + failedStep);
				final ResultManager manager = new ResultManager(GlobalContext.getGlobalContext());
				// The result goes to the database first. The files before.<format>, after.<format>
				// and result.xml are written to the working directory, replacing files from
				// earlier runs.
				manager.saveToDatabase(result, true);
				
				saveFailedImages(device, result, failedStep);
				saveResultXML(manager, result);
			}
		} finally {
			if(device != null) 
				device.unlock();
		}
	}

	/**
	 * Find the last child-of-a-child or child-of-a-child-of-a-child... step that failed
	 * @param result
	 * @return the last child-of-a-child or child-of-a-child-of-a-child... step that failed
	 */
	private static ScriptResultStep findFailedStep(ScriptResultStep result) {
		// Depth-first search. A later failing sibling overwrites an earlier one, and a failing
		// descendant wins over its parent. Example: children A (FAIL, with child A1 FAIL) and B
		// (PASS) give A1. If B also fails, the result is B.
		ScriptResultStep failedStep = null;
		// Check the steps
		for (final ScriptResultStep step : result.getChildSteps()) {
			final ScriptResultStep nestedStep = findFailedStep(step);
			if (nestedStep != null) {
				failedStep = nestedStep;
			} else if (step.getScriptReturnCode() == ScriptReturn.ScriptReturnCode.FAIL) {
				failedStep = step;
			}
		}
		if (failedStep != null) {
			return failedStep;
		}
		// The root is returned only when no descendant failed.
		if (result.getScriptReturnCode() == ScriptReturn.ScriptReturnCode.FAIL) {
			return result;
		}
		return null;
	}

	/**
	 * show image sequence before failed step and the next available image
	 * saving to files before.&lt;format&gt; and after.&lt;format&gt;
	 * 
	 * @param device
	 * @param result
	 * @param failedStep
	 */
	private static void saveFailedImages(Device device, ScriptResult result, ScriptResultStep failedStep) {
		System.out.println(result.getScriptPath() + " failed at " + failedStep.getStepPath() + " in script " + failedStep.getScriptPath());

		final ScriptResultProof beforeProof = findLastImageBeforeStep(result, failedStep);
		final ScriptResultProof afterProof = findNextImageAfterStep(result, failedStep);
		// A proof with zero-length data is treated as no proof. The before image uses the first
		// frame.
		if (beforeProof != null && beforeProof.getData().length > 0) {
			final String format = beforeProof.getFormat();
			// formatImage returns null on undecodable bytes. ImageIO.write then throws, and the
			// catch below prints the error.
			final BufferedImage image = formatImage(beforeProof.getData()[0]);
			final String file = "before." + format;
			System.out.println("found image before failed step " + failedStep.getStepPath() + "; saving to file " + file);
			try {
				ImageIO.write(image, format, new File(file));
			} catch(Exception e) {
				e.printStackTrace();
			}
		} else {
			System.out.println("unable to find image before failed step " + failedStep.getStepPath());
		}

		if (afterProof != null && afterProof.getData().length > 0) {
			final String format = afterProof.getFormat();
			// The after image uses the last frame of the proof.
			final BufferedImage image = formatImage(afterProof.getData()[afterProof.getData().length - 1]);
			final String file = "after." + format;
			System.out.println("found image after failed step " + failedStep.getStepPath() + "; saving to file " + file);
			try {
				ImageIO.write(image, format, new File(file));
			} catch(Exception e) {
				e.printStackTrace();
			}
		} else {
			// no image after the failed step - capture the current one from the device
			try {
				// Fallback that grabs the live screen as JPEG, so after.jpeg exists even when the
				// result holds no later image.
				final String format = "jpeg";
				final BufferedImage image = device.getCurrentImage();
				final String file = "after." + format;
				System.out.println("captured latest image from device " + device.getID() + "; saving to file " + file);
				ImageIO.write(image, format, new File(file));
			} catch (DeviceExecutionException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * find the last image proof before the failed step
	 * @param result
	 * @param currentStep
	 * @return
	 */
	private static ScriptResultProof findLastImageBeforeStep(ScriptResult result, ScriptResultStep currentStep) {
		// Search order in the failed step: first an image sequence with more than one frame, then
		// the earlier of two consecutive IMAGE proofs. If neither is found, it falls back to the
		// last image proof of the nearest preceding step that has one.
		ScriptResultProof lastProof = null;

		final Collection<ScriptResultProof> proofs = currentStep.getProofs();

		// in current step?
		for (final ScriptResultProof proof : proofs) {
			// is this an image sequence?
			if (proof.getProofType() == ScriptResultProof.ProofType.IMAGE_SEQUENCE && proof.getData().length > 1) {
				return proof;
			} else if (proof.getProofType() == ScriptResultProof.ProofType.IMAGE && lastProof != null && lastProof.getProofType() == ScriptResultProof.ProofType.IMAGE) {
				// return previous image
				return lastProof;
			} else if (proof.getProofType() == ScriptResultProof.ProofType.IMAGE) {
				// save as previous image
				lastProof = proof;
			}
		}

		// in last step with proofs?
		final ScriptResultStep lastStepWithImageProof = findLastStepWithImageProof(result, currentStep, null);
		// A single IMAGE proof found in the failed step is discarded here, so a lone image there
		// is never used as the before image.
		lastProof = null;
		if (lastStepWithImageProof != null) {
			for (final ScriptResultProof proof : lastStepWithImageProof.getProofs()) {
				if (proof.getProofType() == ScriptResultProof.ProofType.IMAGE || proof.getProofType() == ScriptResultProof.ProofType.IMAGE_SEQUENCE) {
					// keep the last image proof of that step
					lastProof = proof;
				}
			}
		}
		return lastProof;
	}

	/**
	 * find step right before this step that has image proofs by checking immediate children for image proofs and recursively searching
	 * @param currentStep
	 * @param failedStep
	 * @param lastStep
	 * @return
	 */
	private static ScriptResultStep findLastStepWithImageProof(ScriptResultStep currentStep, ScriptResultStep failedStep, ScriptResultStep lastStep) {
		// stop when the current is the failed step - we can't go any further
		if (currentStep == failedStep) {
			return lastStep;
		}

		// Children are walked in order. A parent is recorded before its descendants are searched,
		// so the latest image-bearing step before the failed branch wins.
		for (final ScriptResultStep step : currentStep.getChildSteps()) {
			if (contains(step, failedStep)) {
				// we found the current step, no point in continuing the loop
				lastStep = findLastStepWithImageProof(step, failedStep, lastStep);
				break;
			} else {
				// add this step to be last if there's any proofs
				final Collection<ScriptResultProof> proofs = step.getProofs();
				for (final ScriptResultProof proof : proofs) {
					if (proof.getProofType() == ScriptResultProof.ProofType.IMAGE || proof.getProofType() == ScriptResultProof.ProofType.IMAGE_SEQUENCE) {
						lastStep = step;
						break;
					}
				}

				// nested steps come after this step
				lastStep = findLastStepWithImageProof(step, failedStep, lastStep);

				// don't break if we don't have the current step yet!
			}
		}
		return lastStep;
	}

	/**
	 * finds first image right after the failed step by walking the result tree until we find an image after the step in question
	 * @param result
	 * @param currentStep
	 * @return
	 */
	private static ScriptResultProof findNextImageAfterStep(ScriptResult result, ScriptResultStep currentStep) {
		ScriptResultProof lastProof = null;

		final Collection<ScriptResultProof> proofs = currentStep.getProofs();

		// in current step?
		for (final ScriptResultProof proof : proofs) {
			// Inside the failed step, the last image proof is used. Otherwise the first image
			// proof of the next step is used.
			if (proof.getProofType() == ScriptResultProof.ProofType.IMAGE || proof.getProofType() == ScriptResultProof.ProofType.IMAGE_SEQUENCE) {
				// pick the last one always
				lastProof = proof;
			}
		}

		if (lastProof == null) {
			// in next step with image proofs?
			final ScriptResultStep nextStepWithImageProof = findNextStepWithImageProof(result, currentStep);
			if (nextStepWithImageProof != null) {
				for (final ScriptResultProof proof : nextStepWithImageProof.getProofs()) {
					if (proof.getProofType() == ScriptResultProof.ProofType.IMAGE || proof.getProofType() == ScriptResultProof.ProofType.IMAGE_SEQUENCE) {
						// return instantly, take first proof always
						return proof;
					}
				}
			}
		}
		return lastProof;
	}

	/**
	 * find next step right after this step that has image proofs by checking immediate children for image proofs and recursively searching
	 * @param currentStep
	 * @param failedStep
	 * @return
	 */
	private static ScriptResultStep findNextStepWithImageProof(ScriptResultStep currentStep, ScriptResultStep failedStep) {
		// Only children after the branch that holds the failed step are considered. The first one
		// found ends the loop.
		ScriptResultStep nextStep = null;
		boolean passedStep = false;

		for (final ScriptResultStep step : currentStep.getChildSteps()) {
			if (contains(step, failedStep)) {
				// the failed step is inside this one; later siblings come after it
				nextStep = findNextStepWithImageProof(step, failedStep);
				passedStep = true;
			} else if (passedStep) {
				// search for the first next step if we haven't found it yet
				nextStep = findNextStepWithImageProof(step, failedStep);
				if (nextStep == null) {
					final Collection<ScriptResultProof> proofs = step.getProofs();
					for (final ScriptResultProof proof : proofs) {
						if (proof.getProofType() == ScriptResultProof.ProofType.IMAGE || proof.getProofType() == ScriptResultProof.ProofType.IMAGE_SEQUENCE) {
							nextStep = step;
							break;
						}
					}
				}
			}

			if (nextStep != null) {
				// break as we have the nextStep already
				break;
			}
		}
		return nextStep;
	}

	/**
	 * Recursively checks to see if step contains the passed in step
	 * @param step
	 * @param childStep
	 * @return true if step contains childStep
	 */
	private static boolean contains(ScriptResultStep step, ScriptResultStep childStep) {
		// Steps are compared by identity, not equals.
		if (step == childStep) {
			return true;
		}
		for (final ScriptResultStep nestedStep : step.getChildSteps()) {
			if (contains(nestedStep, childStep)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null both when decoding throws and when ImageIO has no reader for the bytes.
	 */
	private static BufferedImage formatImage(byte[] b) {
		try {
			return ImageIO.read(new ByteArrayInputStream(b));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static void saveResultXML(ResultManager manager, ScriptResult result) {
		try {
			// On a write failure the error is logged, not thrown, so main still reaches its
			// finally block.
			manager.saveToFile(result, new File("result.xml"));
		} catch (IOException e) {
			Log.error(e);
		}
	}

	@Override
	protected ScriptReturn execute(Device device, IScriptContext context) throws ScriptFailureException, InterruptedException,
			DeviceExecutionException {
		// Placeholder that always returns success. Test steps belong here.
		return SUCCESS();
	}
}
