/*
 * Checks how Dataset lists, pages, filters and renders rows, and how Treeset builds trees from the
 * node table, by calling Reads and Items services over HTTP. It also tests the Tree class
 * directly: adding, searching and counting nodes. The server is started once for the class, and
 * the expected values follow from the five node rows a to e.
 */
package com.galdetia.slrad.data;

import static com.galdetia.slrad.test.WebTest.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galdetia.slrad.Tree;
import com.galdetia.slrad.test.WebTest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.BeforeClass;
import org.junit.Test;

/** Dataset and Treeset over node: a(b(d(e)), c). */
public class DatasetTest {

	@BeforeClass
	public static void start() throws Exception {
		WebTest.start();
	}

	@Test
	public void listsAPageOfTheFilteredRowsWithTheirTotals() throws Exception {
		// The filter leaves b, c, d and e: 4 rows, so 2 pages of 2, and page 2 holds d and e. The
		// rowid values restart at 0 within the page.
		JsonObject page = json("sl.service", "Reads.page", "sl.page_num", "2", "sl.page_size", "2", "sl.filter_where", "id<>'a'");
		assertEquals("<tr><td><input type=\"checkbox\" name=\"rowid\" value=\"0\"/></td><td>d</td><td>D</td></tr>"
				+ "<tr><td><input type=\"checkbox\" name=\"rowid\" value=\"1\"/></td><td>e</td><td>E</td></tr>", page.get("dataTable").getAsString());
		JsonObject totals = page.getAsJsonObject("properties");
		assertEquals(4, totals.get("totalRows").getAsInt());
		assertEquals(2, totals.get("totalPage").getAsInt());
		assertEquals(2, totals.get("pageNum").getAsInt());
		// Unfiltered there are 5 rows, so 3 pages of 2, and a page number of 9 is clamped to the
		// last page, 3.
		assertEquals(3, json("sl.service", "Reads.page", "sl.page_num", "9", "sl.page_size", "2").getAsJsonObject("properties").get("pageNum").getAsInt());
	}

	@Test
	public void getsOneRowByName() throws Exception {
		// get returns the single matching row as an object of all its columns.
		assertEquals(JsonParser.parseString("{\"id\":\"d\",\"pid\":\"b\",\"name\":\"D\"}"), json("sl.service", "Reads.get", "id", "d").get("data"));
	}

	@Test
	public void rendersRowsAsTemplateOptionsJsonAndDataList() throws Exception {
		JsonObject resp = json("sl.service", "Reads.render", "pid", "a");
		// ${rowid} is the 0-based position of the row and ${name} its column value.
		assertEquals("<li id=\"0\">B</li><li id=\"1\">C</li>", resp.get("dataTable").getAsString());
		// Options take the first column as the value and the second as the text.
		assertEquals("<option value=\"b\">B</option><option value=\"c\">C</option>", resp.get("dataOption").getAsString());
		JsonElement rows = JsonParser.parseString("[{\"id\":\"b\",\"name\":\"B\"},{\"id\":\"c\",\"name\":\"C\"}]");
		// The message holds the rows as JSON text, and dataList puts the same array in data.
		assertEquals(rows, JsonParser.parseString(resp.get("message").getAsString()));
		assertEquals(rows, json("sl.service", "Reads.dataList").get("data"));
		// The request filter is combined with the service's own pid condition, so d, whose pid is
		// not a, is dropped and only b remains.
		assertEquals("<option value=\"b\">B</option>", json("sl.service", "Reads.render", "pid", "a", "sl.filter_where", "id='b' OR id='d'").get("dataOption").getAsString());
		json("sl.service", "Items.append", "id", "60", "name", "Tom & \"Jerry\" <T>");
		// Both the option text and its value are HTML-escaped for &, " and <, >.
		assertEquals("<option value=\"60\">Tom &amp; &quot;Jerry&quot; &lt;T&gt;</option>", json("sl.service", "Items.options", "id", "60").get("dataOption").getAsString());
	}

	@Test
	public void buildsATreeFromFieldsToItsDepthLimit() throws Exception {
		// Without a root id, the returned node wraps the top-level nodes, and a is its first
		// child.
		JsonObject root = json("sl.service", "Reads.tree").getAsJsonObject("data");
		JsonObject a = root.getAsJsonArray("children").get(0).getAsJsonObject();
		// The text expression joins name, a dash and id, so node a reads "A-a".
		assertEquals("A-a", a.get("nodeText").getAsString());
		JsonObject b = a.getAsJsonArray("children").get(0).getAsJsonObject();
		assertEquals("B-b", b.get("nodeText").getAsString());
		// A depth limit of 2 stops at b, so d is not loaded beneath it.
		assertEquals(0, b.getAsJsonArray("children").size());
		assertEquals("C-c", a.getAsJsonArray("children").get(1).getAsJsonObject().get("nodeText").getAsString());
	}

	@Test
	public void buildsATreeWithTextsFromAnSqlExpression() throws Exception {
		// With a root id, the returned node is b itself; each node's text comes from the SQL, run
		// with that node's id.
		JsonObject b = json("sl.service", "Reads.treeBySql").getAsJsonObject("data");
		assertEquals("b!", b.get("nodeText").getAsString());
		JsonObject d = b.getAsJsonArray("children").get(0).getAsJsonObject();
		assertEquals("d!", d.get("nodeText").getAsString());
		assertEquals("e!", d.getAsJsonArray("children").get(0).getAsJsonObject().get("nodeText").getAsString());
	}

	@Test
	public void treeFindsAddsAndCountsNodes() {
		Tree tree = new Tree("r", "root", null);
		tree.addChildren("r", "a", "A", null);
		tree.addChildren("a", "b", "B", null);
		// Adding id a again does not add a node: the size stays 3, counting r, a and b.
		tree.addChildren("r", "a", "A again", null);
		assertEquals(3, tree.getSize());
		assertTrue(tree.hasChildrenNode("b"));
		// hasChildrenNode searches the whole subtree, while hasChildNode looks only at r's direct
		// children.
		assertFalse(tree.hasChildNode("b"));
		assertEquals("B", tree.findChildrenNode("b", "a").getNodeText());
		// A null parent id finds nothing, even though b exists under a.
		assertNull(tree.findChildrenNode("b", null));
		assertNull(new Tree().findChildrenNode("b", "a"));
		try {
			tree.addChildren("x", "y", "Y", null);
			// Reached only if no exception is thrown, which fails the test.
			assertTrue(false);
		} catch (IllegalArgumentException e) {
			assertEquals("Can't find node by parentId x", e.getMessage());
		}
	}
}
