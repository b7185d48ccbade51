/*
 * Checks a Policy for a description and at least one escalation level, then applies rules to each
 * level. Transaction policies must name transactions or groups, and monitoring policies must name
 * error codes. Levels are first sorted by createSortedPolicyDetailList so that level 0 comes last
 * and is labelled the resolution. Each level is then compared with the one before it, which must
 * not have more total runs or a higher ratio of condition runs to total runs. Missing items give
 * warnings, while run-count rules give errors.
 */
package com.mc.api.scheduler.validation;

import com.mc.api.common.codegen.XMLParser;
import com.mc.api.common.validate.ValidationCode;
import com.mc.api.common.validate.ValidationOutput;
import com.mc.api.common.validate.ValidationSolution;
import com.mc.api.common.validate.XMLValidatorBase;
import com.mc.api.device.Device;
import com.mc.api.project.Project;
import com.mc.api.scheduler.Policy;
import com.mc.api.scheduler.PolicyDetail;
import com.mc.api.script.ScriptStep;
import com.mc.api.util.Position;
import com.mc.common.util.concurrency.ProgressListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class PolicyValidator extends XMLValidatorBase<Policy> {

	public PolicyValidator(Policy policy, Project project, XMLParser parser, Device primaryDevice, Map<String, Device> secondaryDevices, boolean validateProjectReferences) {
		super(policy, project, parser, primaryDevice, secondaryDevices, validateProjectReferences);
	}

	public PolicyValidator(Policy policy, Project project, XMLParser parser, Device primaryDevice, Collection<Device> possibleSecondaryDevices, boolean validateProjectReferences) {
		super(policy, project, parser, primaryDevice, possibleSecondaryDevices, validateProjectReferences);
	}
	
	@Override
	public Collection<ValidationOutput> validate(ProgressListener listener) {
		super.validate(listener);

		if (obj.getPolicyDescription() == null || obj.getPolicyDescription().trim().isEmpty()) {
			ScriptStep step = new ScriptStep(getFilePath(), "Description", new Position(0));
			addValidationWarning(step, ValidationCode.MISSING_SELECTION, ValidationSolution.EDIT_COMMAND, "No description found");
		}
		if (obj.getPolicyDetail().size() == 0) {
			ScriptStep step = new ScriptStep(getFilePath(), "Escalation Behaviour", new Position(0));
			addValidationWarning(step, ValidationCode.MISSING_SELECTION, ValidationSolution.EDIT_COMMAND, "No escalation levels defined");
		} else {
			// Sorting gives the list order its meaning: the last entry is labelled the resolution,
			// and each entry is compared with its predecessor.
			List<PolicyDetail> policyDetailList = createSortedPolicyDetailList(obj.getPolicyDetail());
			for (int i = 0; i < policyDetailList.size(); i++) {
				PolicyDetail policyDetail = policyDetailList.get(i);
				boolean isResolution = i == (policyDetailList.size() - 1);
				String actionType = (isResolution) ? "Resolution Action" : "Escalation Action ";
				String policyType = (isResolution) ? "Resolution" : "Escalation Level " + policyDetail.getEscalationLevel();
				
				String alertPath = policyDetail.getAlertPath();
				// The literal "None" counts as no action selected, just as it is skipped when
				// references are gathered.
				if (alertPath == null || alertPath.trim().isEmpty() || alertPath.equals("None")) {
					ScriptStep step = new ScriptStep(getFilePath(), actionType, new Position(0));
					addValidationWarning(step, ValidationCode.MISSING_SELECTION, ValidationSolution.EDIT_COMMAND, "Action for " + policyType + " not found");
				}
				// A level may not need more matching runs than it has runs; for example, 3
				// condition runs out of 2 total runs is an error.
				if (policyDetail.getConditionRuns() > policyDetail.getTotalRuns()) {
					ScriptStep step = new ScriptStep(getFilePath(), actionType, new Position(0));
					addValidationError(step, ValidationCode.MISSING_SELECTION, ValidationSolution.EDIT_COMMAND, "Condition run is greater than the total run for " + policyType);
				}
				// From the second entry on, total runs must not drop and the condition ratio must
				// not drop. Example: level 1 with 2 of 4 (0.5) followed by level 2 with 1 of 5
				// (0.2) passes the total check but fails the ratio check.
				if ( (i - 1) >= 0 ) {
					PolicyDetail prevPolicyDetail = policyDetailList.get(i - 1);
					String prevPolicyType = "Escalation Level " + prevPolicyDetail.getEscalationLevel();
					if (isResolution && policyDetail.getTotalRuns() < prevPolicyDetail.getTotalRuns()) {
						ScriptStep step = new ScriptStep(getFilePath(), actionType, new Position(0));
						addValidationError(step, ValidationCode.MISSING_SELECTION, ValidationSolution.EDIT_COMMAND, policyType + " total runs is less than " + prevPolicyType);
					} else if (policyDetail.getTotalRuns() < prevPolicyDetail.getTotalRuns()) {
						ScriptStep step = new ScriptStep(getFilePath(), actionType, new Position(0));
						addValidationError(step, ValidationCode.MISSING_SELECTION, ValidationSolution.EDIT_COMMAND, policyType + " total runs is less than " + prevPolicyType);
					} else if ( (((double) policyDetail.getConditionRuns() / policyDetail.getTotalRuns()) < ((double) prevPolicyDetail.getConditionRuns() / prevPolicyDetail.getTotalRuns())) ) {
						ScriptStep step = new ScriptStep(getFilePath(), actionType, new Position(0));
						addValidationError(step, ValidationCode.MISSING_SELECTION, ValidationSolution.EDIT_COMMAND, policyType + " condition runs/ total runs is less than " + prevPolicyType + " condition runs/ total runs");
					}
				}
			}
		}
	
		// Only the policy types "Transaction" and "Monitoring" get a content check; any other
		// value skips it.
		if ("Transaction".equals(obj.getPolicyType())) {
			if (obj.getTransactionGroups().size() == 0 && obj.getTransactions().size() == 0 && obj.getTransactions().size() == 0) {
				ScriptStep step = new ScriptStep(getFilePath(), "Transactions", new Position(0));	
				addValidationWarning(step, ValidationCode.MISSING_SELECTION, ValidationSolution.EDIT_COMMAND, "No transactions/ groups found");
			}			
		} else if ("Monitoring".equals(obj.getPolicyType())) {
			if (obj.getErrorCodes().size() == 0) {
				ScriptStep step = new ScriptStep(getFilePath(), "Error Codes", new Position(0));
				addValidationWarning(step, ValidationCode.MISSING_SELECTION, ValidationSolution.EDIT_COMMAND, "No error codes found");	
			}
		}
		return getResults();
	}

	@Override
	protected Collection<String> getReferences() {
		// The set collapses an alert path shared by several levels into one reference, and entries
		// equal to "None" are left out.
		Collection<String> refs = new HashSet<String>();
		for (PolicyDetail detail : obj.getPolicyDetail()) {
			if (!"None".equals(detail.getAlertPath())) {
				refs.add(detail.getAlertPath());
			}
		}
		return refs;
	}

	/**
	 * Copies the details into a new list and sorts it by ascending escalation level, leaving the
	 * caller's collection unchanged. In the comparison, level 0 is replaced by size + 1, so it
	 * ranks above any level up to the list size. For example, with levels {0, 1, 2} in a list of
	 * 3, level 0 is compared as 4 and the order becomes 1, 2, 0.
	 */
	private List<PolicyDetail> createSortedPolicyDetailList(Collection<PolicyDetail> policyDetailCollection) {
		ArrayList<PolicyDetail> policyDetailList = new ArrayList<>(policyDetailCollection);
		Collections.sort(policyDetailList, new Comparator<PolicyDetail>() {
			@Override
			public int compare(PolicyDetail polDetail1, PolicyDetail polDetail2 ) {
				if( polDetail1 == polDetail2 )  return 0;
				// Null entries sort after all others.
				if( polDetail1 == null )  return 1;
				if( polDetail2 == null ) return -1;

				int policy1Level = polDetail1.getEscalationLevel();
				int policy2Level = polDetail2.getEscalationLevel();

				if (policy1Level == 0) {
					policy1Level = policyDetailList.size() + 1;
				} else if (policy2Level == 0) {
					policy2Level = policyDetailList.size() + 1;
				}
				return policy1Level - policy2Level; 
			}
		});
		return policyDetailList;
	}			

}
