/*
 * Builds a service object by reflection: it reads the class name from the entry's serviceClass
 * property, finds a declared two-parameter constructor and invokes it with the entry and logical
 * name. Any failure after the property check surfaces as a JPOS_E_NOSERVICE JposException.
 */
package services;

import java.lang.reflect.Constructor;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

public final class IngenicoServiceInstanceFactory implements
		JposServiceInstanceFactory {

	/**
	 * Creates the service object named by the entry's 'serviceClass' property.
	 */
	public JposServiceInstance createInstance(String logicalName,
			JposEntry entry) throws JposException {

		if (!entry.hasPropertyWithName("serviceClass")) {
			throw new JposException(JposConst.JPOS_E_NOSERVICE,
					"The JposEntry does not contain the "
							+ "'serviceClass' property");
		}

		JposServiceInstance serviceInstance = null;
		try {
			String serviceClassName = (String) entry
					.getPropertyValue("serviceClass");
			Class serviceClass = Class.forName(serviceClassName);

			Constructor[] ctorList = serviceClass.getDeclaredConstructors();
			Object[] params = { entry, logicalName };
			int i = 0;
			// Stops at the first two-parameter constructor or at the last index, so when none
			// matches, the check below sees the last constructor's count and rejects it.
			while (i < ctorList.length - 1 && ctorList[i].getParameterTypes().length != 2) {
				i++;
			}
			Class[] pvec = ctorList[i].getParameterTypes();
			if (pvec.length != 2) {
				throw new JposException(JposConst.JPOS_E_NOSERVICE,
						"Could not find service object with proper parameter length");
			}
			// getConstructor finds only public constructors, so a non-public two-argument one
			// fails here and is wrapped below.
			Constructor ctor = serviceClass.getConstructor(pvec);
			serviceInstance = (JposServiceInstance) ctor.newInstance(params);

			return serviceInstance;

		} catch (Exception e) {
			throw new JposException(JposConst.JPOS_E_NOSERVICE,
					"Could not create the service instance! ", e);
		}
	}
}
