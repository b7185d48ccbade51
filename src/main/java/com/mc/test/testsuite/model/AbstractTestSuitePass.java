/*
 * Models one pass through a test suite: an ordered list of script entities, each carrying
 * return-code links that can send control to another entity, retry a limited number of times, or
 * name a cleanup macro. A runner calls getNextScriptEntity with null to get the first entity, then
 * with each finished entity and its return-code text. That call walks the entity's link for that
 * code and jumps to the link's target, moves to the next entity in list order, or returns null. It
 * also updates the shared pass state: the current return code, the completion flag, the
 * next-script flag and a fresh TestSuiteContext. peekNextScriptEntity runs the same decision
 * without touching that state or the retry counters.
 */
package com.mc.test.testsuite.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class AbstractTestSuitePass {

	/**
	 * Text forms of the return codes: getReturnCode parses them and getCurrentReturnCodeString
	 * produces them.
	 */
	public static final String s_STR_RETURNCODE_FAILURE = "Failure";
	public static final String s_STR_RETURNCODE_SUCCESS = "Success";
	public static final String s_STR_RETURNCODE_CONTINUE = "Continue";
	public static final String s_STR_RETURNCODE_EXCEPTION = "Exception";
	public static final String s_STR_RETURNCODE_INTERRUPTED = "Interrupted";
	public static final String s_STR_RETURNCODE_TIMEOUT = "TimeOut";
	
	/**
	 * SUCCESS_CONTINUE stands for both the "Success" and the "Continue" texts.
	 */
	public enum ReturnCode {
		FAILURE, SUCCESS_CONTINUE, EXCEPTION, INTERRUPTED, TIMEOUT
	}
	

	/**
	 * Orders entities by ascending script sequence.
	 */
	protected static final TestSuiteScriptEntityComparator s_SCRIPT_ENTITY_COMPARATOR = new TestSuiteScriptEntityComparator();
	
	/**
	 * List order defines the sequential path: element 0 starts the pass and a plain advance goes
	 * to the next index.
	 */
	protected List<ITestSuiteScriptEntity> m_scriptEntities = new ArrayList<ITestSuiteScriptEntity>();
	/**
	 * Entities keyed by ID; links resolve their jump targets through this map, not through the
	 * list.
	 */
	protected Map<Integer, ITestSuiteScriptEntity> m_scriptEntitiesMap = new HashMap<Integer, ITestSuiteScriptEntity>();
	/**
	 * Null until getNextScriptEntity handles a finished entity or setCurrentReturnCode is called.
	 */
	protected ReturnCode m_currentReturnCode;
	/**
	 * Set only when a sequential advance runs past the last entity. An abort also returns null but
	 * leaves this false, so a null from getNextScriptEntity alone does not tell the two apart.
	 */
	protected boolean m_testSuitePassComplete = false;
	protected int m_testSuiteScriptID;
	protected int m_testSuiteScriptsetID;
	protected String m_testSuiteName;
	/**
	 * True only when the last getNextScriptEntity call advanced to the next entity in list order,
	 * not on the start or on a link jump.
	 */
	protected boolean m_executeNextScript;
	/**
	 * Rebuilt on every getNextScriptEntity call, and left null when that call returns null.
	 */
	protected TestSuiteContext m_testSuiteContext;

    public AbstractTestSuitePass(int testSuiteScriptID, int testSuiteScriptsetID, String testSuiteName) {
		m_testSuiteScriptID = testSuiteScriptID;
		m_testSuiteScriptsetID = testSuiteScriptsetID;
		m_testSuiteName = testSuiteName;
    }
    
    public ReturnCode getCurrentReturnCode() {
    	return m_currentReturnCode;
    }
    
    /**
     * Needs m_currentReturnCode to be set, because a switch on a null enum throws
     * NullPointerException. SUCCESS_CONTINUE falls to the default and yields "Success".
     */
    public String getCurrentReturnCodeString() {
    	switch (m_currentReturnCode) {
    	case FAILURE: return s_STR_RETURNCODE_FAILURE;
    	case INTERRUPTED: return s_STR_RETURNCODE_INTERRUPTED;
    	case EXCEPTION: return s_STR_RETURNCODE_EXCEPTION;
    	case TIMEOUT: return s_STR_RETURNCODE_TIMEOUT;
    	default: return s_STR_RETURNCODE_SUCCESS;
    	}
    }
    
    public boolean getPassComplete() {
    	return m_testSuitePassComplete;
    }
    
    /**
     * Steps the pass forward and returns the entity to run next, or null for empty, unknown,
     * aborted or finished.
     */
    public ITestSuiteScriptEntity getNextScriptEntity(ITestSuiteScriptEntity scriptEntity, String returnCode) {
    	
    	// Cleared first so that a null return never leaves the previous step's context or flag
    	// visible.
    	m_testSuiteContext = null;
    	m_executeNextScript = false;
    	
    	// An entity that is not in this pass's list ends the walk rather than guessing a position.
    	if (m_scriptEntities.size() == 0 || (scriptEntity != null && !m_scriptEntities.contains(scriptEntity))) {
    		return null;
    	}
    	
    	if (scriptEntity == null) {
			//START OF TEST SUITE
    		m_testSuiteContext  = new TestSuiteContext(m_scriptEntities.get(0), returnCode);
    		return m_scriptEntities.get(0);
    	}

    	// The link's verdict is recorded before the target lookup; with no link for the code it is
    	// SUCCESS_CONTINUE.
    	m_currentReturnCode = scriptEntity.getFinalAction(returnCode);
    	// This overload consumes one try from the link's retry counter.
    	ITestSuiteScriptEntity targetScriptEntity = scriptEntity.getTargetTestSuiteScript(returnCode);
    	if (targetScriptEntity == null) {
    		// No jump target: continue only on SUCCESS_CONTINUE. For example, a finished entity at
    		// index 2 of 5 gives index 3, and one at index 4 gives 5, which sets completion.
    		if (m_currentReturnCode == ReturnCode.SUCCESS_CONTINUE) {
		    	//GET NEXT TEST SUITE SCRIPT:
		    	int index = m_scriptEntities.indexOf(scriptEntity) + 1;
		    	if (index < m_scriptEntities.size()) {
		    		m_executeNextScript = true;
		    		m_testSuiteContext  = new TestSuiteContext(m_scriptEntities.get(index), returnCode);
		    		return m_scriptEntities.get(index);
		    	} else {
		    		m_testSuitePassComplete = true;
		    		//END OF TEST SUITE, THERE ARE NO MORE SCRIPTS
		    		return null;
		    	}
    		}
    		//ABORT TESTSUITE
	    	return null;
    	} else {
    		// A found target wins whatever the final action is, and m_executeNextScript stays
    		// false.
    		m_testSuiteContext = new TestSuiteContext(targetScriptEntity, returnCode);
    	}
    	return targetScriptEntity;
    }


    public boolean getIsExecutingNext() {
    	return m_executeNextScript;
    }
    
    /**
     * Case-insensitive match of the return-code text. Null or unrecognised text gives FAILURE, and
     * both "Success" and "Continue" give SUCCESS_CONTINUE.
     */
    public ReturnCode getReturnCode(String returnCode) {

    	if (returnCode == null) {
    		return ReturnCode.FAILURE;
    	} else if (returnCode.equalsIgnoreCase(s_STR_RETURNCODE_FAILURE)) {
    		return ReturnCode.FAILURE;
    	} else if (returnCode.equalsIgnoreCase(s_STR_RETURNCODE_SUCCESS)) {
    		return ReturnCode.SUCCESS_CONTINUE;
    	} else if (returnCode.equalsIgnoreCase(s_STR_RETURNCODE_CONTINUE)) {
    		return ReturnCode.SUCCESS_CONTINUE;
    	} else if (returnCode.equalsIgnoreCase(s_STR_RETURNCODE_EXCEPTION)) {
    		return ReturnCode.EXCEPTION;
    	} else if (returnCode.equalsIgnoreCase(s_STR_RETURNCODE_INTERRUPTED)) {
    		return ReturnCode.INTERRUPTED;
    	} else if (returnCode.equalsIgnoreCase(s_STR_RETURNCODE_TIMEOUT)) {
    		return ReturnCode.FAILURE;
    	}

    	return ReturnCode.FAILURE;
    }
    
    public TestSuiteContext getTestSuiteContext() {
		return m_testSuiteContext;
	}
    
    public String getTestSuiteName() {
    	return m_testSuiteName;
    }

    public List<ITestSuiteScriptEntity> getTestSuiteScriptEntityList() {
    	return m_scriptEntities;
    }
    
    public int getTestSuiteScriptID() {
    	return m_testSuiteScriptID;
    }
    
    public int getTestSuiteScriptsetID() {
    	return m_testSuiteScriptsetID;
    }
    

    /**
     * Read-only preview of the next entity: the same branches as getNextScriptEntity, but no
     * fields change and no retry is consumed.
     */
    public ITestSuiteScriptEntity peekNextScriptEntity(ITestSuiteScriptEntity scriptEntity, String returnCode) {
    	
    	if (m_scriptEntities.size() == 0 || (scriptEntity != null && !m_scriptEntities.contains(scriptEntity))) {
    		return null;
    	}
    	
    	if (scriptEntity == null) {
			//START OF TEST SUITE
    		return m_scriptEntities.get(0);
    	}

    	ReturnCode peekReturnCode = scriptEntity.getFinalAction(returnCode);
    	
    	// Passing false leaves the link's m_timesToTry untouched, so peeking does not use up a
    	// retry.
    	ITestSuiteScriptEntity targetScriptEntity = scriptEntity.getTargetTestSuiteScript(returnCode, false);
    	if (targetScriptEntity == null) {
    		if (peekReturnCode == ReturnCode.SUCCESS_CONTINUE) {
		    	//GET NEXT TEST SUITE SCRIPT:
		    	int index = m_scriptEntities.indexOf(scriptEntity) + 1;
		    	if (index < m_scriptEntities.size()) {
		    		return m_scriptEntities.get(index);
		    	} else {
		    		return null;
		    	}
    		}
	    	return null;
    	}
    	return targetScriptEntity;
    }
    
	@Override
	public String toString() {
		
		// Header line first, then each entity's own text after a dashed separator.
		String output = getClass().getName() + " - testSuiteScriptID: " + m_testSuiteScriptID + " - testSuiteScriptsetID: " + m_testSuiteScriptsetID + "; name: " + m_testSuiteName;
		
		for (ITestSuiteScriptEntity entity : m_scriptEntities) {
			output += "\n---------------\n" + entity;
		}
		
		return output;
	}

	public void setCurrentReturnCode(ReturnCode returnCode) {
		m_currentReturnCode = returnCode;
	}

	

	/**
	 * A non-static inner class, so its links can reach the enclosing pass's m_scriptEntitiesMap.
	 */
	public abstract class AbstractTestSuiteScriptEntity implements ITestSuiteScriptEntity {


		/**
		 * Links keyed by the exact return-code text. TreeMap lookup is case-sensitive, unlike
		 * getReturnCode, and it keeps toString output in key order.
		 */
		protected Map<String, AbstractTestSuiteScriptLink> m_testSuiteScriptLinks;

		protected int m_testSuiteScriptID;
		protected int m_scriptSequence;
		protected int m_scriptID;
		protected String m_scriptName = null;
		protected boolean m_isMacro = false;
		/**
		 * -1 means no macro slot is set.
		 */
		protected int m_macroSlotNum = -1;
		protected int m_resourceBundleID;
		protected String m_macroName = null;

		public AbstractTestSuiteScriptEntity() {
			m_testSuiteScriptLinks = new TreeMap<String, AbstractTestSuiteScriptLink>();
		}


		
		/**
		 * Each cleanup getter looks up the link for the code and returns -1 (null for the name)
		 * when the code is null or has no link.
		 */
		public int getCleanupMacroID(String returnCode) {
			AbstractTestSuiteScriptLink scriptLink = null;
			if (m_testSuiteScriptLinks != null && returnCode != null) {
				scriptLink = m_testSuiteScriptLinks.get(returnCode);
			}
			if (scriptLink == null) {
				return -1;
			} 
			
			return scriptLink.getCleanupMacroID(); 
		}
		
		
		public String getCleanupMacroName(String returnCode) {
			AbstractTestSuiteScriptLink scriptLink = null;
			if (m_testSuiteScriptLinks != null && returnCode != null) {
				scriptLink = m_testSuiteScriptLinks.get(returnCode);
			}
			if (scriptLink == null) {
				return null;
			} 
			
			return scriptLink.getCleanupMacroName(); 
		}
		
		
		public int getCleanupMacroScriptID(String returnCode) {
			AbstractTestSuiteScriptLink scriptLink = null;
			if (m_testSuiteScriptLinks != null && returnCode != null) {
				scriptLink = m_testSuiteScriptLinks.get(returnCode);
			}
			if (scriptLink == null) {
				return -1;
			} 
			
			return scriptLink.getCleanupMacroScriptID(); 
		}
		
		public int getCleanupMacroScriptSlotNum(String returnCode) {
			AbstractTestSuiteScriptLink scriptLink = null;
			if (m_testSuiteScriptLinks != null && returnCode != null) {
				scriptLink = m_testSuiteScriptLinks.get(returnCode);
			}
			if (scriptLink == null) {
				return -1;
			} 
			
			return scriptLink.getCleanupMacroScriptSlotnum(); 
		}

		
		public Map<String, AbstractTestSuiteScriptLink> getTestSuiteScriptLinkList() {
			return m_testSuiteScriptLinks;
		}
		
		
		public int getResourceBundleID() {
			return m_resourceBundleID;
		}

		
		public String getMacroName() {
			return m_macroName;
		}


		/**
		 * FAILURE only when a link for the code exists and is marked fail; otherwise
		 * SUCCESS_CONTINUE.
		 */
		public ReturnCode getFinalAction(String returnCode) {
			AbstractTestSuiteScriptLink scriptLink = null;
			if (m_testSuiteScriptLinks != null && returnCode != null) {
				scriptLink = m_testSuiteScriptLinks.get(returnCode);
			}
			return scriptLink != null ? scriptLink.getFinalAction() : ReturnCode.SUCCESS_CONTINUE;
		}
		
		
		public boolean isAbort(String returnCode) {
			AbstractTestSuiteScriptLink scriptLink = null;
			if (m_testSuiteScriptLinks != null && returnCode != null) {
				scriptLink = m_testSuiteScriptLinks.get(returnCode);
			}
			// True only for an existing link whose m_isFail is set.
			return scriptLink != null ? scriptLink.m_isFail : false;
		}
		
		
		public int getTestSuiteScriptID() {
			return m_testSuiteScriptID;
		}

		
		public int getScriptID() {
			return m_scriptID;
		}

		
		public String getScriptName() {
			return m_scriptName;
		}


		public int getScriptSequence() {
			return m_scriptSequence;
		}


		public int getMacroScriptSlotNum() {
			return m_macroSlotNum;
		}


		public ITestSuiteScriptEntity getTargetTestSuiteScript(String returnCode) {
			
			return getTargetTestSuiteScript(returnCode, true);
		}

		/**
		 * Null when the code has no link; otherwise the link decides, optionally consuming a try.
		 */
		public ITestSuiteScriptEntity getTargetTestSuiteScript(String returnCode, boolean decrementTimesToTry) {
			
			AbstractTestSuiteScriptLink scriptLink = null;
			if (m_testSuiteScriptLinks != null && returnCode != null) {
				scriptLink = m_testSuiteScriptLinks.get(returnCode);
			}
			return scriptLink != null ? scriptLink.getTargetTestSuiteScriptEntity(this, decrementTimesToTry) : null;
		}

		
		public boolean isMacro() {
			return m_isMacro;
		}

		
		@Override
		public String toString() {
			String output = getClass().getName() + "; ID: " + m_testSuiteScriptID + " sequence: " + m_scriptSequence + "; resource bundle ID: " + m_resourceBundleID + "; macro slotNum: " + m_macroSlotNum + "\n";
			for (AbstractTestSuiteScriptLink link : m_testSuiteScriptLinks.values()) {
				output += link + "\n";
			}
			return output;
		}





		/**
		 * One return-code rule: whether the code counts as failure, where to jump, how many tries
		 * remain, and which cleanup macro to run.
		 */
		public abstract class AbstractTestSuiteScriptLink {

			/**
			 * Remaining jump attempts. Each decrementing call lowers it by one, and the call that
			 * takes it below zero gets null.
			 */
			protected int m_timesToTry;
			protected boolean m_isFail;
			/**
			 * Entity ID to jump to; 0 means no jump, so control follows the final action.
			 */
			protected int m_targetTestSuiteScriptID;
			protected String m_returnCode;
			protected int m_cleanupMacroID;
			protected String m_cleanupMacroName;
			protected int m_cleanupMacroScriptID;
			protected int m_cleanupMacroScriptSlotnum;

			
			public ReturnCode getFinalAction() {
				return m_isFail ? ReturnCode.FAILURE : ReturnCode.SUCCESS_CONTINUE;
			}

			
			public int getCleanupMacroID() {
				return m_cleanupMacroID;
			}
			
			
			public String getCleanupMacroName() {
				return m_cleanupMacroName;
			}
			
			
			public int getCleanupMacroScriptSlotnum() {
				return m_cleanupMacroScriptSlotnum;
			}
			
			
			public int getCleanupMacroScriptID() {
				return m_cleanupMacroScriptID;
			}

			
			public String getReturnCode() {
				return m_returnCode;
			}
			
			
			/**
			 * Example with m_timesToTry 2: the first and second calls drop it to 1 and 0 and may
			 * return the target, the third drops it to -1 and returns null. The counter goes down
			 * even when the target ID is 0.
			 */
			public ITestSuiteScriptEntity getTargetTestSuiteScriptEntity(ITestSuiteScriptEntity scriptEntity, boolean decrementTimesToTry) {
				
				if (decrementTimesToTry) {
					m_timesToTry--;
					if (m_timesToTry < 0) {
						return null;
					}
				}
				ITestSuiteScriptEntity targetScriptEntity = null;
				// A zero target ID always yields null after the counter update.
				if (m_targetTestSuiteScriptID == 0) {
					return targetScriptEntity;
				} 
				if (m_targetTestSuiteScriptID > 0) {
					// Only positive IDs are looked up; a negative ID leaves the result null.
					targetScriptEntity = m_scriptEntitiesMap.get(m_targetTestSuiteScriptID);
					if (targetScriptEntity != null && scriptEntity.getScriptSequence() < targetScriptEntity.getScriptSequence()) {
						return targetScriptEntity;
					}
				}
				//ELSE target test suite script not found, so null returned as defined above
				return targetScriptEntity;
			}

			
			@Override
			public String toString() {
				return getClass().getName() + " ; returnCode: " + m_returnCode + "; target TestsuiteScriptEntity: " + m_targetTestSuiteScriptID + "; cleanupMacroScriptID: " + m_cleanupMacroScriptID + "; cleanupMacroScriptSlotNum: " + m_cleanupMacroScriptSlotnum + "; times to try: " + m_timesToTry + "; isFail: " + m_isFail;
			}
			
			
			public int getTimesToTry() {
				return m_timesToTry;
			}	

		}
	}

}
