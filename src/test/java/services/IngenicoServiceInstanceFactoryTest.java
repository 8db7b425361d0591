/*
 * Checks that a jpos.xml entry with a logical name and a port but no service class property makes
 * createInstance fail with JPOS_E_NOSERVICE instead of returning a service.
 */
package services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.config.simple.SimpleEntry;

public class IngenicoServiceInstanceFactoryTest {

    @Test
    public void entryWithoutServiceClass() throws Exception {
        JposEntry oEntry = new SimpleEntry();
        oEntry.addProperty(JposEntry.LOGICAL_NAME_PROP_NAME, "NoService");
        oEntry.addProperty("portName", "localhost:5992");
        try {
            new IngenicoServiceInstanceFactory().createInstance("NoService", oEntry);
            fail();
        } catch (JposException e) {
            assertEquals(JposConst.JPOS_E_NOSERVICE, e.getErrorCode());
        }
    }
}
