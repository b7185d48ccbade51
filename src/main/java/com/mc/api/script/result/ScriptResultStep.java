/*
 * Holds the result of one executed script step as a node in a tree: its texts, timing, return
 * code, primary device, ordered child steps and a set of proofs such as images, text, HTML,
 * key/value or capture evidence. Steps are built fresh while a script runs, or rebuilt from a
 * stored TestResultStep or an XML step element. Rebuilt steps start unmodified and keep stored
 * proofs only as references in proofRefs until loadProofs turns them into ScriptResultProof
 * objects. Most setters and the grow, remove and clear methods call markModified, so callers can
 * tell what changed since clearModified. The childSteps list and the proofs set each use their own
 * monitor, the proofs monitor also covers proofRefs, and the getters hand out copies rather than
 * the live collections.
 */
package com.mc.api.script.result;

import com.mc.api.common.GlobalContext;
import com.mc.api.script.ScriptReturn.ScriptReturnCode;
import com.mc.api.script.ScriptStep;
import com.mc.api.script.callback.ScriptCallback.InterpretedScriptStepDescriptor;
import com.mc.api.script.callback.ScriptCallback.ScriptStepDescriptor;
import com.mc.api.script.result.ScriptResultProof.CaptureProof;
import com.mc.api.util.Position;
import com.mc.api.util.XYPosition;
import com.mc.common.Log;
import com.mc.obmodel.TestResultProof;
import com.mc.obmodel.TestResultStep;

import java.awt.image.RenderedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.w3c.dom.Element;

/**
 * Subclasses such as ScriptResult, used for nested scripts, and TraceResultStep share this tree
 * structure; setStepOutput is the hook they override.
 */
public class ScriptResultStep extends ScriptStep {

	
	/**
	 * Orders stored proofs by creation time, oldest first, so their references are added in
	 * capture order.
	 */
	private static final Comparator<TestResultProof> testResultProofComparator = new Comparator<TestResultProof>() {
		@Override
		public int compare(TestResultProof o1, TestResultProof o2) {
			return o1.getCreatedAt().compareTo(o2.getCreatedAt());
		}
	};
	
	/**
	 * Orders loaded proofs by their numeric timestamp, oldest first; getProofs needs it because
	 * the proofs set has no order of its own.
	 */
	private static final Comparator<ScriptResultProof> scriptResultProofComparator = new Comparator<ScriptResultProof>() {
		@Override
		public int compare(ScriptResultProof o1, ScriptResultProof o2) {
			return Long.valueOf(o1.getTimestamp()).compareTo(o2.getTimestamp());
		}
	};
	
	protected int primaryDeviceMCD;
	protected String description;
	protected String instructions;
	protected String note;
	protected String reviewerComments;
	protected long startTime;
	protected long duration;
	protected ScriptReturnCode returnCode;
	/**
	 * Starts true so a step built during a run counts as changed; the two loading constructors
	 * reset it to false.
	 */
	protected boolean isModified = true;
	/**
	 * Stays empty unless set from stored data, an XML type attribute or an interpreted step
	 * descriptor.
	 */
	protected String testStepType = "";
	protected String toggleTransactionStepPath;
	/**
	 * Child steps in execution order, guarded by the list's own monitor.
	 */
	protected final List<ScriptResultStep> childSteps = new ArrayList<ScriptResultStep>();
	/**
	 * Live proof objects; this set's monitor also guards proofRefs.
	 */
	protected final Set<ScriptResultProof> proofs = new HashSet<ScriptResultProof>();
	/**
	 * Stored proofs not yet turned into ScriptResultProof objects; loadProofs converts them lazily
	 * and keeps the references.
	 */
	protected final Set<TestResultProof> proofRefs = new HashSet<TestResultProof>();
	
	/**
	 * Frame ID per device MCD, set, read and cleared through the initial-image methods under this
	 * map's own lock.
	 */
	protected final Map<Integer, Integer> initialFrameIDs = new HashMap<Integer, Integer>();
	
	/* script step meta-data */
	private TestResultStep testResultStep;
	/**
	 * Descriptor of the running step this result is bound to; when set, matchesStep compares by it
	 * instead of by step path.
	 */
	private ScriptStepDescriptor stepDescriptor;
	
	/**
	 * Base constructor: the result starts as NOT_COMPLETED with zero duration until the run or
	 * stored data says otherwise.
	 */
	ScriptResultStep(String scriptPath, String stepPath, int primaryDeviceMCD, Position position, String description, String instructions, String note, String reviewerComment, long startTime) {
		super(scriptPath, stepPath, position, primaryDeviceMCD);
		
		this.primaryDeviceMCD = primaryDeviceMCD;
		this.description = description;
		this.instructions = instructions;
		this.note = note;
		this.reviewerComments = reviewerComment;
		this.startTime = startTime;
		this.returnCode = ScriptReturnCode.NOT_COMPLETED;
		
		// An MCD of zero or less is still accepted; at a debug level above 3 a stack trace is
		// printed to show where the step was built.
		if(primaryDeviceMCD <= 0 && Log.checkDebugLevel() > 3) {
			new Exception("WARNING: creating script result step with primary device MCD " + primaryDeviceMCD).printStackTrace();
		}
	}
	
	/**
	 * Rebuilds a step from stored data; a missing primary device becomes MCD 0, and the creation
	 * date gives the start time in milliseconds.
	 */
	ScriptResultStep(TestResultStep sourceStep) {
		this(sourceStep.getScriptPath(), 
			 sourceStep.getStepPath(), 
			 sourceStep.getPrimaryDevice() != null ? sourceStep.getPrimaryDevice().getJumperPosition() : 0, 
			 Position.fromString(sourceStep.getPosition()), 
			 sourceStep.getDescription(),
			 sourceStep.getInstructions(),
			 sourceStep.getNote(),
			 sourceStep.getReviewerComments(),
			 sourceStep.getCreatedAt().getTime());
		
		this.testResultStep = sourceStep;
		
		this.duration = sourceStep.getDuration();
		// Enum valueOf needs the stored status to be the exact constant name, otherwise it throws
		// IllegalArgumentException.
		this.returnCode = ScriptReturnCode.valueOf(sourceStep.getStatus());
		this.testStepType = sourceStep.getTestStepType();
		TestResultProof[] proofs = sourceStep.getTestResultProofs();
		// Sorting first means proofRefs are added oldest first; the set itself keeps no order, so
		// getProofs sorts again after loading.
		Arrays.sort(proofs, testResultProofComparator);
		for(TestResultProof proof : proofs) {
			this.addProofRef(proof);
		}
				
		// Cleared last because the loaded values match the stored state, so nothing here counts as
		// a change.
		this.isModified = false;
	}
	
	/**
	 * Rebuilds a step from an XML step element; its path, line_number, start, stop, status and
	 * type attributes and its text children fill the fields.
	 */
	ScriptResultStep(Element stepElement, String scriptPath, int primaryDeviceMCD) {
		this(scriptPath, 
			 stepElement.getAttribute("path"), 
			 primaryDeviceMCD, 
			 ResultParseUtils.parsePosition(stepElement.getAttribute("line_number")), 
			 ResultParseUtils.parseTextNode(stepElement, "description"),
			 ResultParseUtils.parseTextNode(stepElement, "instructions"),
			 ResultParseUtils.parseTextNode(stepElement, "note"),
			 ResultParseUtils.parseTextNode(stepElement, "comments"),
			 ResultParseUtils.parseLong(stepElement.getAttribute("start")));
		
		long endTime = ResultParseUtils.parseLong(stepElement.getAttribute("stop"));
		// The XML holds an absolute stop time; a parsed stop of 0 means the step never finished,
		// so duration stays 0. Example: start 1000 and stop 1500 give a duration of 500.
		this.duration = endTime != 0L ? endTime - startTime : 0L;
		this.returnCode = ResultParseUtils.parseReturnCode(stepElement.getAttribute("status"));
		this.testStepType = stepElement.getAttribute("type");
		
		for(Element proofElement : ResultParseUtils.findChildElementsByTagName(stepElement, "proof")) {
			String proofID = proofElement.getAttribute("proof_id");
		}
		
		// No stored step backs an XML step, so getTestResultStepID returns null for it.
		this.testResultStep = null;		
		this.isModified = false;
		
		
		if(primaryDeviceMCD <= 0 && Log.checkDebugLevel() > 3) {
			new Exception("WARNING: creating script result step with primary device MCD " + primaryDeviceMCD).printStackTrace();
		}
	}
	
	/**
	 * Adds a child rebuilt from stored data without marking this step modified; a child from
	 * another script path becomes a ScriptResult for that nested script.
	 */
	ScriptResultStep growChildStep(TestResultStep childStep) {
		ScriptResultStep newStep = null;
		if(this.getScriptPath().equals(childStep.getScriptPath())) {
			newStep = new ScriptResultStep(childStep);
		}
		else {
			newStep = new ScriptResult(childStep);
		}
		synchronized(childSteps) {
			this.childSteps.add(newStep);	
		}
		return newStep;
	}
	
	/**
	 * Same as the stored-data version but from XML; the element's path attribute is both compared
	 * with this step's script path and passed on as the child's script path.
	 */
	ScriptResultStep growChildStep(Element stepElement) {
		String path = stepElement.getAttribute("path");
		int mcd = ResultParseUtils.parseMCD(stepElement);
		
		ScriptResultStep newStep = null;
		if(this.getScriptPath().equals(path)) {
			newStep = new ScriptResultStep(stepElement, path, mcd);
		}
		else {
			newStep = new ScriptResult(stepElement, path, mcd);
		}
		synchronized(childSteps) {
			this.childSteps.add(newStep);	
		}
		return newStep;
	}
	
	/**
	 * Only the reference is stored; it becomes a proof on the next loadProofs. It locks proofs
	 * because that monitor guards proofRefs too.
	 */
	void addProofRef(TestResultProof proof) {
		if(proof != null) {
			synchronized(proofs) {
				this.proofRefs.add(proof);	
			}
		}		
	}
		
	//build proofs from the stored proof references, including those of child steps
	public void loadProofs() {
		loadProofs(true);
	}
	
	/**
	 * For each stored reference, scans the live proofs for one wrapping that exact object
	 * (identity, not equals) and builds one through the factory only when none exists, so repeated
	 * calls add no duplicates; a null from the factory is skipped. With recurse set, does the same
	 * for every child while holding the childSteps lock.
	 */
	private void loadProofs(boolean recurse) {
		long startTime = System.currentTimeMillis();
        synchronized(this.proofs)
        {
	        for(TestResultProof proof : proofRefs)
	        {
	        	boolean found = false;
	        	for(ScriptResultProof existing : this.proofs) {
	        		if(existing.getTestResultProof() == proof) {
	        			found = true;
	        			break;
	        		}
	        	}
	        	
	        	if(!found) {
		        	ScriptResultProof newProof = ScriptResultProof.factory(proof);
		        	if(newProof != null) {
		        		this.proofs.add(newProof);
		        	}
	        	}
	        }
        }
                
        if(recurse) {
        	synchronized(this.childSteps)
			{
				for(ScriptResultStep childStep : this.childSteps)
				{
					childStep.loadProofs(recurse);
				}
			}	
        }
        Log.trace(getClass(), "ScriptResultStep", "Load proof for:" + this + "took:" + (System.currentTimeMillis() - startTime) + " ms");
        
	}
	
	/**
	 * Returns the stored step's ID; if it is still null, waits once through waitAvailable(30),
	 * logs any failure and returns whatever ID is there afterwards, which may still be null.
	 */
	public String getTestResultStepID() {
		if(this.testResultStep != null) {
			if(this.testResultStep.getID() == null) {
				try {
					this.testResultStep.waitAvailable(30);
				} catch (Exception e) {
					Log.error(e);
				}
			}
			return this.testResultStep.getID();
		}
		return null;
	}
	
	public boolean isModified() {
		return this.isModified;
	}
	
	public void markModified() {
		this.isModified = true;
	}
	
	void clearModified() {
		this.isModified = false;
	}
	
	/**
	 * Attaches an existing nested script result as the last child and returns it for chaining.
	 */
	public ScriptResult appendChildResult(ScriptResult scriptResult) {
		synchronized(childSteps) {
			this.markModified();
			this.childSteps.add(scriptResult);
		}
		return scriptResult;
	}
	
	public void removeChildStep(ScriptResultStep childStep)
	{
        synchronized(childSteps) {
			this.markModified();
			this.childSteps.remove(childStep);	
		}
	}
	
	/**
	 * Each step owns its own factory, which decides the subtype of children grown from
	 * descriptors.
	 */
	private ScriptResultStepFactory factory = new ScriptResultStepFactory();
	/**
	 * Child grown from a running step descriptor; the factory picks TraceResultStep for the trace
	 * step types.
	 */
	public ScriptResultStep growChildStep (String scriptPath, ScriptStepDescriptor step) {
		ScriptResultStep newStep = factory.createScriptResultStep(scriptPath, step) ;
		synchronized(childSteps) {
			this.markModified();
			this.childSteps.add(newStep);
		}
		return newStep;
	}
	
	public ScriptResultStep growChildStep(String scriptPath, String childStepPath, int deviceMCD)
	{
		// A bare child: position (0,0), empty texts and the current time as its start.
		ScriptResultStep newStep = new ScriptResultStep(scriptPath, childStepPath, deviceMCD, new XYPosition(0, 0), "", "", "", "", new Date().getTime());
		synchronized(childSteps) {
			this.markModified();
			this.childSteps.add(newStep);
		}
		return newStep;
	}
	
	/**
	 * Shortcut that keeps the child in this step's own script.
	 */
	public ScriptResultStep growChildStep(String childStepPath, int deviceMCD)
	{
		return growChildStep(this.getScriptPath(), childStepPath, deviceMCD);
	}
	
	// Accepts already created ScriptResultProofs
	public ScriptResultProof growProof(ScriptResultProof existingProof)
	{
		if(existingProof != null) {
			synchronized(proofs) {
				this.markModified();
				this.proofs.add(existingProof);
			}
		}
		return existingProof;
	}
	
	public void removeProof(ScriptResultProof proof)
	{
		removeProof(proof, true);
	}
	
	/**
	 * The proof is removed and its capture managers cleared under the proofs lock; flushData runs
	 * after the lock is released, and only when asked for.
	 */
	void removeProof(ScriptResultProof proof, boolean flushFromServer)
	{
        synchronized(proofs) {
			this.markModified();
			this.proofs.remove(proof);
			//clean up capture managers
			cleanCaptureManagers(new HashSet<ScriptResultProof>(Arrays.asList(proof)));
		}
        
        if(flushFromServer) {
        	proof.flushData();
        }
	}
	
	public ScriptResultProof growProof(int deviceMCD, RenderedImage image, String description, StackTraceElement[] stackTrace, long timestamp)
	{
		ScriptResultProof newProof = new ScriptResultProof.LocalImageProof(deviceMCD, image, description, stackTrace, timestamp, null);
		synchronized(proofs) {
			this.markModified();
			this.proofs.add(newProof);
		}
		return newProof;
	}
	
	public ScriptResultProof growProof(int deviceMCD, List<? extends RenderedImage> images, String description, StackTraceElement[] stackTrace, long timestamp)
	{
		return growProof(deviceMCD, images, description, stackTrace, timestamp, false);
	}
	
	public ScriptResultProof growProof(int deviceMCD, List<? extends RenderedImage> images, String description, StackTraceElement[] stackTrace, long timestamp, boolean isScrolling)
	{
		ScriptResultProof newProof = null;
		if(isScrolling) {
			newProof = new ScriptResultProof.LocalScrollingImageProof(deviceMCD, images, description, stackTrace, timestamp, null);	
		}
		else {
			newProof = new ScriptResultProof.LocalImageSequenceProof(deviceMCD, images, description, stackTrace, timestamp, null);
		}
		synchronized(proofs) {
			this.markModified();
			this.proofs.add(newProof);
		}
		return newProof;
	}

	public ScriptResultProof growProof(int deviceMCD, Condition cond, String description, StackTraceElement[] stackTrace, long timestamp)
	{
		// Fallback text stored when the condition cannot be serialized to JSON; the proof is still
		// added with it.
		String text = "Error storing values.";
		try {
			text = ResultSerializer.jsonToHtmlKeyValue(ResultSerializer.json(cond));
		} catch (JSONException e) {
			Log.error(this.getClass(),"growProof condition serelization exception.", e);
		}
		ScriptResultProof newProof = new ScriptResultProof.HtmlProof(deviceMCD, text, description, stackTrace, timestamp, null);
		synchronized(proofs) {
			this.markModified();
			this.proofs.add(newProof);
		}
		return newProof;
	}
	
	public ScriptResultProof growWebProof(int deviceMCD, String html, String description, StackTraceElement[] stackTrace, long timestamp)
	{
		// Null or empty HTML adds nothing and returns null, so callers must handle a null proof.
		if(html != null && !html.isEmpty()) {
			ScriptResultProof newProof = new ScriptResultProof.XMLProof(deviceMCD, html, description, stackTrace, timestamp, null);
			synchronized(proofs) {
				this.markModified();
				this.proofs.add(newProof);
			}
			return newProof;
		}
		return null;
	}
	
	public ScriptResultProof growProof(int deviceMCD, String text, String description, StackTraceElement[] stackTrace, long timestamp)
	{
		ScriptResultProof newProof = new ScriptResultProof.TextProof(deviceMCD, text, description, stackTrace, timestamp, null);
		synchronized(proofs) {
			this.markModified();
			this.proofs.add(newProof);
		}
		return newProof;
	}
	
	public ScriptResultProof growProof(int deviceMCD, String key, String value, String description, StackTraceElement[] stackTrace, long timestamp)
	{
		ScriptResultProof newProof = new ScriptResultProof.KeyValueProof(deviceMCD, key, value, description, stackTrace, timestamp, null);
		synchronized(proofs) {
			this.markModified();
			this.proofs.add(newProof);
		}
		return newProof;
	}
	
	public ScriptResultProof growProof(int deviceMCD, String captureID, ScriptResultProof.ProofType proofType, String description, StackTraceElement[] stackTrace, long timestamp)
	{
		ScriptResultProof newProof = new ScriptResultProof.CaptureProof(GlobalContext.getGlobalContext().getDataAccess(), deviceMCD, captureID, proofType, description, stackTrace, timestamp);
		synchronized(proofs) {
			this.markModified();
			this.proofs.add(newProof);
		}
		return newProof;
	}

	public ScriptResultProof growProof(int deviceMCD, List<String> captureIDs, ScriptResultProof.ProofType proofType, String description, StackTraceElement[] stackTrace, long timestamp)
	{
		// Times the whole call and, separately, the time spent waiting for the proofs lock and
		// adding, for the trace log.
		long startTime = System.currentTimeMillis();
		ScriptResultProof newProof = new ScriptResultProof.CaptureProof(GlobalContext.getGlobalContext().getDataAccess(), deviceMCD, captureIDs, proofType, description, stackTrace, timestamp);
		long waitStartTime = System.currentTimeMillis();
		synchronized(proofs) {
			this.markModified();
			this.proofs.add(newProof);
		}
		long finishTime = System.currentTimeMillis();
		Log.trace(getClass(), "ScriptResultStep", "Grow proof for :" + this + " MCD:"+ deviceMCD + " took:" + (finishTime - startTime) + " ms, waiting took:" + (finishTime - waitStartTime) + " ms");
		return newProof;
	}
	
	
	public List<ScriptResultStep> getChildSteps()
	{
		synchronized(childSteps)
		{
			// Returns a snapshot so callers can iterate while other threads grow or remove
			// children.
			return new ArrayList<ScriptResultStep>(childSteps);
		}
	}
	
	public List<ScriptResultProof> getProofs()
	{
		// Loads only this step's stored references, not those of its children, before the snapshot
		// is taken.
		loadProofs(false);
		List<ScriptResultProof> orderedProofs;
		synchronized(proofs)
		{
			orderedProofs = new ArrayList<ScriptResultProof>(proofs);
		}
		// Sorted on the copy outside the lock, oldest timestamp first.
		Collections.sort(orderedProofs, scriptResultProofComparator);
		return orderedProofs;
	}
	
	public List<ScriptResultStep> clearChildSteps()
	{
		synchronized(childSteps) {
			this.markModified();
			// The removed children are returned so the caller can still walk or discard them.
			List<ScriptResultStep> oldSteps = new ArrayList<ScriptResultStep>(childSteps);
			childSteps.clear();
			return oldSteps;
		}
	}
	
	public Set<ScriptResultProof> clearProofs()
	{
		Set<ScriptResultProof> oldProofs;
		synchronized(proofs) {
			this.markModified();
			oldProofs = new HashSet<ScriptResultProof>(proofs);
			// Stored references are cleared too, otherwise the next loadProofs would rebuild the
			// proofs just removed.
			proofs.clear();
			//clean remote proof references
			proofRefs.clear();
		}
		// Capture managers are cleaned on the snapshot after the lock is released.
		cleanCaptureManagers(oldProofs);
		return oldProofs;
	}
	
	/**
	 * Clears children depth-first before this step's own proofs.
	 */
	public void clearProofsRecursive()
	{
		for(ScriptResultStep childStep : childSteps) {
			childStep.clearProofsRecursive();
			childStep.clearProofs();
		}
		
		clearProofs();
	}
	
	public void clearCaptureManagers()
	{
		for(ScriptResultStep childStep : childSteps) {
			childStep.clearCaptureManagers();
		}
		
		cleanCaptureManagers(proofs);
	}
	
	
	/**
	 * Only CaptureProof instances hold capture managers; other proof types are passed over.
	 */
	private void cleanCaptureManagers(Set<ScriptResultProof> oldProofs) {
		for(ScriptResultProof scriptResultProof : oldProofs) {
			if(scriptResultProof instanceof CaptureProof) {
				((CaptureProof)scriptResultProof).clearCaptureManagers();
			}
		}
	}

	
	public ScriptReturnCode getScriptReturnCode()
	{
		return this.returnCode;
	}
	
	public void setScriptReturnCode(ScriptReturnCode returnCode)
	{
		this.markModified();
		this.returnCode = returnCode;
	}
	
	public String getNote()
	{
		return this.note;
	}
	
	public String getReviewerComments()
	{
		return this.reviewerComments;
	}
	
	/**
	 * Null is stored as an empty string; the step is marked modified even when the value does not
	 * change.
	 */
	public void setNote(String note)
	{
		this.markModified();
		if(note != null)
		{
			this.note = note;
		}
		else
		{
			this.note = "";
		}			
	}
	
    // No-op here; subclasses that produce output override this
    public void setStepOutput(String result)
    {
    }
    
    /**
     * Prepends the message: note "ok" and msg "Timeout" give "Timeout - ok"; it goes through
     * setNote, so it marks the step modified.
     */
    public void appendResultMsgToNote(String msg)
    {
        this.setNote(msg + " - " + this.note);
    }
	
	public String getDescription()
	{
		return this.description;
	}
	
	public void setDescription(String description)
	{
		this.markModified();
		if(description != null)
		{
			this.description = description;
		}
		else
		{
			this.description = "";
		}			
	}
		
	@Override
	public void setPosition(Position position)
	{
		this.markModified();
		super.setPosition(position);
	}
	
	public String getInstructions()
	{
		return this.instructions;
	}
	
	public void setInstructions(String instructions)
	{
		this.markModified();
		if(instructions != null)
		{
			this.instructions = instructions;
		}
		else
		{
			this.instructions = "";
		}			
	}
	
	/**
	 * Unlike the other setters this one does not mark the step modified; null becomes an empty
	 * string.
	 */
	public void setToggleTransactionStepPath (String stepPath) {
		
		if (stepPath != null) {
			this.toggleTransactionStepPath = stepPath;
		}
		else {
			this.toggleTransactionStepPath = "";
		}
	}

	public String getToggleTransactionStepPath () {
		return this.toggleTransactionStepPath;
	}


	public long getStartTimestamp()
	{
		return this.startTime;
	}
	
	public void setStartTimestamp(long start)
	{
		this.markModified();
		this.startTime = start;
	}
	
	public long getDuration()
	{
		return this.duration;
	}
	
	public void setDuration(long duration)
	{
		this.markModified();
		this.duration = duration;
	}
	
	/**
	 * Derived, not stored: start 1000 and duration 500 give 1500.
	 */
	public long getEndTimestamp()
	{
		return this.getStartTimestamp() + this.getDuration();
	}
	
	public int getPrimaryDeviceMCD()
	{
		return this.primaryDeviceMCD;
	}
	
	public void setPrimaryDeviceMCD(int primaryDeviceMCD)
	{
		this.markModified();
		this.primaryDeviceMCD = primaryDeviceMCD;
	}
		
	public boolean matchesInstance(ScriptStepDescriptor currentStep)
	{
		// Same step and same start timestamp, which tells apart repeated runs of one step; a null
		// descriptor never matches.
		return (currentStep != null ? this.matchesStep(currentStep) && currentStep.getTimestamp() == this.getStartTimestamp() : false);
	}
	
	public boolean matchesStep(ScriptStepDescriptor currentStep)
	{
		// A bound descriptor is compared with equals; without one, the step path is compared with
		// the descriptor's name.
		if(this.stepDescriptor != null)
		{
			return this.stepDescriptor.equals(currentStep);
		}
		else if(currentStep != null)
		{
			return this.getStepPath().equals(currentStep.getName());	
		}
		return false;
	}
	
	public ScriptStepDescriptor getScriptStepDescriptor()
	{
		return this.stepDescriptor;
	}
	
	@Override
	public String toString()
	{
		return this.getStepPath() + ": " + (this.returnCode != null ? this.returnCode.toString() : "Unknown");
	}
	
	/**
	 * Replaces the first occurrence of oldStep among the direct children, then repeats in every
	 * child while still holding this step's lock, so locks are taken parent before child down the
	 * tree; the new step itself is visited too.
	 */
	public void replaceChildStep(ScriptResultStep oldStep, ScriptResultStep newStep) {
		synchronized(childSteps) {
			this.markModified();
			int position = childSteps.indexOf(oldStep);				
				if(position >= 0) {
					childSteps.set(position,  newStep);
				}
			//recurse
			for(ScriptResultStep childStep : childSteps)
			{
				childStep.replaceChildStep(oldStep, newStep);
			}
		}
	}
	
	/**
	 * Depth-first, pre-order search on a copy of the children, so no lock is held while recursing;
	 * returns the first step whose matchesInstance holds, or null.
	 */
	protected ScriptResultStep findChildStepRecurse(ScriptStepDescriptor step)
	{
		ScriptResultStep childStep = null;
		List<ScriptResultStep> childStepsCopy;
		synchronized(childSteps)
		{
			childStepsCopy = new ArrayList<ScriptResultStep>(childSteps);
		}
		for(ScriptResultStep compareStep : childStepsCopy)
		{
			if(compareStep.matchesInstance(step))
			{
				childStep = compareStep;
			}
			else
			{
				childStep = compareStep.findChildStepRecurse(step);
			}
			if(childStep != null)
			{
				break;
			}
		}
		return childStep;
	}
	
	/**
	 * Follows the last child down each level and returns the deepest one; a step without children
	 * returns itself.
	 */
	ScriptResultStep getLastStep()
	{
		ScriptResultStep lastStep = null;
		synchronized(childSteps)
		{
			int numSteps = childSteps.size();
			lastStep =  numSteps > 0 ? childSteps.get(numSteps - 1) : null;
		}
		lastStep = lastStep != null ? lastStep.getLastStep() : null;
		return lastStep != null ? lastStep : this;
	}
	
	/**
	 * Binds both ways: this step keeps the descriptor and the descriptor is told its step, so
	 * stepDescriptor must not be null. Only an InterpretedScriptStepDescriptor supplies a step
	 * type; any other resets it to empty.
	 */
	void setStepDescriptor(ScriptStepDescriptor stepDescriptor)
	{	
		this.markModified();
		this.stepDescriptor = stepDescriptor;
		this.testStepType = stepDescriptor instanceof InterpretedScriptStepDescriptor ? stepDescriptor.getStepType() : "";
		stepDescriptor.setStep(this);
	}
	
	void clearStepDescriptor()
	{
		this.stepDescriptor = null;
	}
	
	/**
	 * Putting again for the same MCD replaces the earlier frame ID.
	 */
	void setInitialImage(int mcd, Integer frameID)
	{
		synchronized(initialFrameIDs)
		{
			this.initialFrameIDs.put(mcd, frameID);
		}
	}
	
	Integer getInitialImage(int mcd)
	{
		synchronized(initialFrameIDs)
		{
			return this.initialFrameIDs.get(mcd);
		}
	}
	
	void clearInitialImage(int mcd)
	{
		long startTime = System.currentTimeMillis();
		synchronized(initialFrameIDs)
		{
			this.initialFrameIDs.remove(mcd);
		}
		Log.trace(this.getClass(), "ScriptResultStep", "Clear initial image took:" + (System.currentTimeMillis() - startTime) + " ms");
	}

	
	
	void setTestResultStep(TestResultStep testResultStep)
	{	
		this.testResultStep = testResultStep;
	}
	
	
	/**
	 * Drops the link to the stored step here and in every descendant; getProofs first loads any
	 * pending references, so their proofs are cleared as well.
	 */
	void clearObjectReferences()
	{
		this.testResultStep = null;
		for(ScriptResultProof proof : this.getProofs()) {
			proof.clearObjectReferences();
		}
		for(ScriptResultStep child : this.getChildSteps()) {
			child.clearObjectReferences();
		}
	}
	
	/**
	 * Uses the proofs lock, which guards proofRefs as well.
	 */
	void clearProofsRefs() {
		synchronized(this.proofs)
        {
        	proofRefs.clear();
        }
	}
	
	public String getTestStepType()
	{
		return this.testStepType;
	}
	
	void setTestStepType(String stepType)
	{
		this.testStepType = stepType;		
	}
	
}
