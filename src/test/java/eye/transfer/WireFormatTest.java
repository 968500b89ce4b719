package eye.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;

/** The YAML records with tab-separated tables that the client and the server exchange */
class WireFormatTest {

	@Test
	void aRecordWithATableSurvivesTheRoundTrip() {
		EyeRecord record = new EyeRecord();
		record.setId(101L);
		record.set("label", "Cheap stocks");
		record.set("startDate", new Date(86_400_000L));
		EyeTable tickers = new EyeTable("tickers");
		tickers.addColumn("TickerId", EyeType.String);
		tickers.addColumn("Close", EyeType.Float);
		tickers.addColumn("Shares", EyeType.Long);
		tickers.addRow("s-A-7E", 12.5, 300L);
		tickers.addRow("s-GE-2DO", Double.NaN, 7L);
		tickers.addColumnDescription("Shares", "Shares held");
		tickers.addColumnDescription("TickerId", "The stock");
		record.set("tickers", tickers);

		EyeRecord back = EyeRecord.load(record.toYaml());

		assertEquals(Long.valueOf(101), back.getId());
		assertEquals("Cheap stocks", back.get("label"));
		assertEquals(new Date(86_400_000L), back.get("startDate"));
		EyeTable table = assertInstanceOf(EyeTable.class, back.get("tickers"));
		table.init();
		assertEquals(Arrays.asList("TickerId", "Close", "Shares"), table.getColumnNames());
		assertEquals(2, table.getRowCount());
		assertEquals(Arrays.asList("s-A-7E", 12.5, 300L), Arrays.asList(table.getRow(0)));
		assertTrue(Double.isNaN(table.getDouble(1, 1)));
		assertEquals("Shares held", table.getColumnDescription(2));
	}

	@Test
	void aServerTableReadsItsTypedCellsAndSkipsCommentLines() {
		String yaml = "home:\n  dataType: Table\n  name: home\n  columnNames: [label, id, when, ok]\n"
				+ "  columnTypes: [String, Long, Date, Boolean]\n"
				+ "  data: \"label\\tid\\twhen\\tok\\n# a comment\\nSynopsis\\t7\\t2024-01-02\\tyes\\nEmpty\\t\\t\\tno\\n\"\n";

		EyeTable home = (EyeTable) EyeRecord.load(yaml).require("home");
		home.init();

		assertEquals(2, home.getRowCount());
		assertEquals(Long.valueOf(7), home.getRow(0)[1]);
		assertEquals(Boolean.TRUE, home.getRow(0)[3]);
		assertInstanceOf(Long.class, home.getRow(0)[2]);
		assertEquals(Arrays.asList("Empty", 0L, null, Boolean.FALSE), Arrays.asList(home.getRow(1)));
	}
}
