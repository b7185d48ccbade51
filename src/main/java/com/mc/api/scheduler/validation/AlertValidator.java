/*
 * Checks an Alert after the base validation. It adds warnings for a blank name, and, when email is
 * enabled, for missing or malformed recipients, a missing subject or a missing body. It also warns
 * when SNMP is enabled but no server is chosen. Every problem found here is a warning tied to a
 * field label at position 0, and the method returns the results collected through the base class.
 */
package com.mc.api.scheduler.validation;

import com.mc.api.common.codegen.XMLParser;
import com.mc.api.common.validate.ValidationCode;
import com.mc.api.common.validate.ValidationOutput;
import com.mc.api.common.validate.ValidationSolution;
import com.mc.api.common.validate.XMLValidatorBase;
import com.mc.api.device.Device;
import com.mc.api.project.Project;
import com.mc.api.scheduler.Alert;
import com.mc.api.script.ScriptStep;
import com.mc.api.util.Position;
import com.mc.common.resource.Messages;
import com.mc.common.util.concurrency.ProgressListener;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Pattern;

public class AlertValidator extends XMLValidatorBase<Alert> {

	/**
	 * Accepts a local part that starts with a letter or digit, then '@', then either four dotted
	 * numbers from 0 to 255 with optional brackets, or dot-separated labels ending in two or more
	 * letters and an optional dot.
	 */
	private static final String VALID_EMAIL_PATTERN = "^[a-zA-Z0-9][a-zA-Z0-9_~`{}!#%/='\\$\\-\\.\\^\\&\\*\\?\\+\\|]*@(?:(?:\\[?(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?))\\.){3}(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\]?)|(?:[a-zA-Z0-9-]+\\.)+(?:[a-zA-Z]){2,}\\.?)$";

	public AlertValidator(Alert alert, Project project, XMLParser parser, Device primaryDevice, Map<String, Device> secondaryDevices, boolean validateProjectReferences) {
		super(alert, project, parser, primaryDevice, secondaryDevices, validateProjectReferences);
	}
	
	public AlertValidator(Alert alert, Project project, XMLParser parser, Device primaryDevice, Collection<Device> possibleSecondaryDevices, boolean validateProjectReferences) {
		super(alert, project, parser, primaryDevice, possibleSecondaryDevices, validateProjectReferences);
	}

	@Override
	public Collection<ValidationOutput> validate(ProgressListener listener) {
		// Base checks run first; their returned collection is not used, since the method returns
		// getResults() once its own warnings are added.
		super.validate(listener);
		if (obj.getName() == null || obj.getName().trim().isEmpty()) {
			ScriptStep step = new ScriptStep(getFilePath(), "Name/Description", new Position(0));
			addValidationWarning(step, ValidationCode.MISSING_SELECTION, ValidationSolution.EDIT_COMMAND, Messages.MSG_COMPONENT_PLEASE_ENTER_NAME);
		}

		if (obj.shouldSendEmail()) {
			if (obj.getEmailAddresses() == null || obj.getEmailAddresses().trim().isEmpty()) {
				ScriptStep step = new ScriptStep(getFilePath(), "Email to", new Position(0));
				addValidationWarning(step, ValidationCode.MISSING_SELECTION, ValidationSolution.EDIT_COMMAND, Messages.MSG_COMPONENT_NO_EMAIL_ADDRESSES_FOUND);
			} else {
				boolean isValidEmail = true;
				String[] emails = obj.getEmailAddresses().split(";");
				for (String email : emails) {
					isValidEmail = Pattern.matches(VALID_EMAIL_PATTERN, email);
					if (!isValidEmail) {
						ScriptStep step = new ScriptStep(getFilePath(), "Email to", new Position(0));
						addValidationWarning(step, ValidationCode.MISSING_SELECTION, ValidationSolution.EDIT_COMMAND, Messages.MSG_COMPONENT_INVALID_TO_EMAIL_ADDRESS);
						// Stops at the first bad address, so at most one invalid-address warning
						// is added.
						break;
					}
				}
			}

			if (obj.getEmailSubject() == null || obj.getEmailSubject().trim().isEmpty()) {
				ScriptStep step = new ScriptStep(getFilePath(), "Email Subject", new Position(0));
				addValidationWarning(step, ValidationCode.MISSING_SELECTION, ValidationSolution.EDIT_COMMAND, Messages.MSG_COMPONENT_NO_EMAIL_SUBJECT_FOUND);
			}

			if (obj.getEmailBody() == null || obj.getEmailBody().trim().isEmpty()) {
				ScriptStep step = new ScriptStep(getFilePath(), "Email Body", new Position(0));
				addValidationWarning(step, ValidationCode.MISSING_SELECTION, ValidationSolution.EDIT_COMMAND, Messages.MSG_COMPONENT_EMAIL_BODY_IS_EMPTY);
			}
		}

		// An ID of zero or below counts as no server selected.
		if (obj.shouldSendSNMP() && obj.getSnmpServerID() <= 0) {
			ScriptStep step = new ScriptStep(getFilePath(), "SNMP Server", new Position(0));
			addValidationWarning(step, ValidationCode.MISSING_SELECTION, ValidationSolution.EDIT_COMMAND, Messages.MSG_COMPONENT_SNMP_SERVER_NOT_SELECTED);
		}
		return getResults();
	}


	@Override
	protected Collection<String> getReferences() {
		// Alerts report no references.
		return new LinkedList<String>();
	}

}
