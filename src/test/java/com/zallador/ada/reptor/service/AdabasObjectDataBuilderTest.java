/*
 * Checks that ReptorSQLData.AdabasObjectDataBuilder turns one update event into an
 * AdabasObjectData that carries header values and two images. The test fills a TransactionPart,
 * its TransactionEnd and an Event with field attributes. It hands them to the builder together
 * with a file name and a field-type map. It then reads the after image from getAdabasObject and
 * the before image from getBeforeObject by field name. Header strings such as DBID "12", FNR "9"
 * and ISN "7" come back as numbers.
 */
package com.zallador.ada.reptor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zallador.ada.reptor.jaxb.Event;
import com.zallador.ada.reptor.jaxb.FieldAttribute;
import com.zallador.ada.reptor.jaxb.TransactionEnd;
import com.zallador.ada.reptor.jaxb.TransactionPart;
import com.zallador.adabas.targetadapter.sdk.AdabasObject;
import com.zallador.adabas.targetadapter.sdk.AdabasObjectData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class AdabasObjectDataBuilderTest {

	@Test
	public void updateEventGivesAfterAndBeforeImages() throws Exception {
		TransactionPart trans = new TransactionPart();
		trans.setId("T1");
		trans.setSub("SUB1");
		TransactionEnd end = new TransactionEnd();
		end.setDBID("12");
		trans.setTransactionEnd(end);
		Event event = new Event();
		event.setOp("Update");
		event.setFNR("9");
		event.setISN("7");
		List<FieldAttribute> fields = event.getField();
		// The arguments are name, att, gname, ix, ai and bi. LANG has two mu occurrences, and CURR
		// and SALARY are pe occurrences under the group INCOME.
		fields.add(field("NAME", null, null, null, "SMITH", "SMYTH"));
		fields.add(field("LANG", "mu", null, "1", "ENG", "ENG"));
		fields.add(field("LANG", "mu", null, "2", "FRE", null));
		fields.add(field("CURR", "pe", "INCOME", "1", "EUR", null));
		fields.add(field("SALARY", "pe", "INCOME", "1", "5000", "4000"));
		fields.add(field("SALARY", "pe", "INCOME", "2", "6000", null));
		HashMap<String, ReptorSQLData.FieldType> map = new HashMap<String, ReptorSQLData.FieldType>();
		// Only SALARY is typed, so it comes back as the Integer 5000, while CURR stays the string
		// EUR.
		map.put("SALARY", ReptorSQLData.FieldType.Integer);

		AdabasObjectData data = new ReptorSQLData.AdabasObjectDataBuilder(trans, event, "SUB1_EMP", map, "Update").build();

		assertEquals("T1", data.getTransactionId());
		assertEquals("SUB1_EMP", data.getFileName());
		assertEquals(12, data.getDatabaseNumber());
		assertEquals(9, data.getFileNumber());
		AdabasObject after = data.getAdabasObject();
		assertEquals(7L, after.evaluateValue("ISN"));
		assertEquals("SMITH", after.evaluateValue("NAME"));
		// Mu occurrences 1 and 2 of the after image form one list in index order.
		assertEquals(Arrays.asList("ENG", "FRE"), after.evaluateValue("LANG"));
		ArrayList<?> income = (ArrayList<?>) after.evaluateValue("INCOME");
		assertEquals(2, income.size());
		assertEquals("EUR", ((AdabasObject) income.get(0)).evaluateValue("CURR"));
		assertEquals(5000, ((AdabasObject) income.get(0)).evaluateValue("SALARY"));
		assertEquals(6000, ((AdabasObject) income.get(1)).evaluateValue("SALARY"));

		AdabasObject before = data.getBeforeObject();
		assertEquals("SMYTH", before.evaluateValue("NAME"));
		// LANG occurrence 2 has no before image, so the before list holds only ENG.
		assertEquals(Arrays.asList("ENG"), before.evaluateValue("LANG"));
		AdabasObject beforeFirst = (AdabasObject) ((ArrayList<?>) before.evaluateValue("INCOME")).get(0);
		assertEquals(4000, beforeFirst.evaluateValue("SALARY"));
		// CURR has no before image, so occurrence 1 of INCOME in the before image has no CURR
		// value.
		assertNull(beforeFirst.evaluateValue("CURR"));
	}

	private static FieldAttribute field(String name, String att, String gname, String ix, String ai, String bi) {
		FieldAttribute f = new FieldAttribute();
		f.setName(name);
		f.setAtt(att);
		f.setGname(gname);
		f.setIx(ix);
		f.setAi(ai);
		f.setBi(bi);
		return f;
	}
}
