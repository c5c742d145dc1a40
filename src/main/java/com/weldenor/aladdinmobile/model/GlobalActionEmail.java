/*
 * Global action that sends an e-mail; its constructor fills the inherited command with the
 * parameter form and sets the name.
 */
package com.weldenor.aladdinmobile.model;

/**
 * {@link GlobalAction} to send an e-mail
 */
public class GlobalActionEmail extends GlobalAction {

	public GlobalActionEmail(String id) {
		super(id);
		
		// The command JSON lists three inputs with empty defaults (email, subject and message)
		// under the action name "email".
		this.command = "{\"params\":[{\"min\":\"\",\"type\":\"input\",\"name\":\"email\",\"label\":\"E-mail\",\"suffix\":\"\",\"default\":\"\"}, {\"min\":\"\",\"type\":\"wideInput\",\"name\":\"subject\",\"label\":\"Subject\",\"suffix\":\"\",\"default\":\"\"}, {\"min\":\"\",\"type\":\"textarea\",\"name\":\"message\",\"label\":\"Message\",\"suffix\":\"\",\"default\":\"\"}],\"name\":\"email\",\"label\":\"Send email\"}";
		this.name = "Email";
	}

	@Override
	public String getGlobalActionType() {
		return "EMAIL";
	}
}
