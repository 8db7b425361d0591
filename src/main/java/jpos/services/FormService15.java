/*
 * Combines the form service contract with JposServiceInstance, adding no members.
 */
package jpos.services;

import jpos.loader.JposServiceInstance;

public interface FormService15 extends FormService14, JposServiceInstance {

}
