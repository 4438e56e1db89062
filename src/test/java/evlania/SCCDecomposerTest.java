/*
 * Builds a small graph, rewrites one node's edges and checks the order of the components decompose
 * returns.
 */
package evlania;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class SCCDecomposerTest {

	@Test
	public void componentsComeBeforeThoseThatReadThem() {
		SCCDecomposer<Integer> decomposer = new SCCDecomposer<Integer>();
		decomposer.add(0, 1);
		decomposer.add(1, 2);
		decomposer.add(2, 1);
		decomposer.add(2, 0);
		decomposer.add(3, 3);
		decomposer.add(4, 3);
		// drops the edge 2 -> 0, which split {0,1,2} apart
		decomposer.replaceEdges(2, Arrays.asList(1));
		ArrayList<ArrayList<Integer>> sccs = decomposer.decompose();
		// Four components: {1,2}, {0}, {3} with its self-edge, and {4}.
		assertEquals(4, sccs.size());
		int one = -1, zero = -1, three = -1, four = -1;
		for (int i = 0; i < sccs.size(); i++) {
			HashSet<Integer> scc = new HashSet<Integer>(sccs.get(i));
			if (scc.equals(new HashSet<Integer>(Arrays.asList(1, 2)))) one = i;
			if (scc.equals(new HashSet<Integer>(Arrays.asList(0)))) zero = i;
			if (scc.equals(new HashSet<Integer>(Arrays.asList(3)))) three = i;
			if (scc.equals(new HashSet<Integer>(Arrays.asList(4)))) four = i;
		}
		// With an edge read as "reads", 0 reads {1,2} but not back, and 4 reads 3, so {1,2} must
		// come before {0} and {3} before {4}.
		assertEquals(true, one >= 0 && three >= 0);
		assertEquals(true, one < zero && three < four);
	}
}
