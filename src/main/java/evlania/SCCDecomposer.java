/*
 * Finds the strongly connected components of a directed graph with Kosaraju's two-pass method.
 * Edges are kept forward in graph and backward in revGraph, and add and replaceEdges update both
 * maps together. decompose runs an iterative depth-first search over graph to record nodes by
 * finishing time, then pops them and searches revGraph, each search from a still unvisited node
 * collecting one component. Components are returned in reverse order of discovery.
 */
package evlania;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Stack;

public class SCCDecomposer<T> {

	/**
	 * Maps each source node to its targets; repeated edges are kept, and a node that is only a
	 * target has no key.
	 */
	HashMap<T, ArrayList<T>> graph = new HashMap<T, ArrayList<T>>();
	HashMap<T, ArrayList<T>> revGraph = new HashMap<T, ArrayList<T>>();

	SCCDecomposer() {

	}

	public void clear() {
		graph = new HashMap<T, ArrayList<T>>();
		revGraph = new HashMap<T, ArrayList<T>>();
	}

	public void add(T v1, T v2) {
		// add to straight graph
		ArrayList<T> list = graph.get(v1);
		if (list == null) {
			list = new ArrayList<T>();
			graph.put(v1, list);
		}
		list.add(v2);
		// add to reverse graph
		list = revGraph.get(v2);
		if (list == null) {
			list = new ArrayList<T>();
			revGraph.put(v2, list);
		}
		list.add(v1);
	}

	public void add(T v1, Collection<T> arr) {
		// add to straight graph
		ArrayList<T> list = graph.get(v1);
		if (list == null) {
			list = new ArrayList<T>();
			graph.put(v1, list);
		}
		list.addAll(arr);

		// add to reverse graph
		for (T v2 : arr) {
			list = revGraph.get(v2);
			if (list == null) {
				list = new ArrayList<T>();
				revGraph.put(v2, list);
			}
			list.add(v1);
		}
	}

	/**
	 * For each old target one matching reverse entry is removed, so repeated edges stay balanced
	 * between the two maps.
	 */
	public void replaceEdges(T v1, Collection<T> arr) {
		// add to straight graph
		ArrayList<T> list = graph.get(v1);
		if (list == null) {
			list = new ArrayList<T>();
			graph.put(v1, list);
		}
		else {
			for(T v2:list)
				revGraph.get(v2).remove(v1);
			list.clear();
		}
		list.addAll(arr);

		// add to reverse graph
		for (T v2 : arr) {
			list = revGraph.get(v2);
			if (list == null) {
				list = new ArrayList<T>();
				revGraph.put(v2, list);
			}
			list.add(v1);
		}
	}
	
	
	
	/**
	 * Only nodes in start are visited or returned; set holds those not yet reached, and rec is an
	 * explicit stack of node and remaining-iterator pairs in place of recursion.
	 */
	public ArrayList<ArrayList<T>> decompose(Collection<T> start) {
		HashSet<T> set = new HashSet<T>();
		Stack<Pair<T, Iterator<T>>> rec = new Stack<Pair<T, Iterator<T>>>();
		T node = null;
		Iterator<T> iter = null;
		Pair<T, Iterator<T>> p = null;
		Stack<T> order = new Stack<T>();

		set.addAll(start);
		// Repeated nodes in start are skipped because a visited node is no longer in set.
		for (T n : start){
			if (!set.contains(n))
				continue;
			set.remove(n);
			if (graph.get(n) == null) {
				order.push(n);
			}
			else {
				rec.push(new Pair<T, Iterator<T>>(n, graph.get(n).iterator()));
				while (true) {
					p = rec.pop();
					node = p.left;
					iter = p.right;
					// On an unvisited child the current frame is saved and the loop continues on
					// the child's iterator; a node is pushed to order only once its iterator is
					// exhausted, which yields finishing order.
					while (iter.hasNext()) {
						T v2 = iter.next();
						if (set.contains(v2)) {
							set.remove(v2);
							// remember where to continue, then descend into v2
							rec.push(new Pair<T, Iterator<T>>(node, iter));
							node = v2;
							iter = graph.get(v2).iterator();
						}
					}
					order.push(node);
					if (rec.empty()) {
						// We have added all the children and the cycle has
						// terminated
						break;
					}
				}
			}
		}

		ArrayList<ArrayList<T>> ret = new ArrayList<ArrayList<T>>();
		// components are collected here and emitted in reverse order
		Stack<ArrayList<T>> sccs = new Stack<ArrayList<T>>();
		ArrayList<T> arr;

		set.addAll(start);
		// Nodes come latest-finished first, and every node still in set that is reached backwards
		// from one of them joins its component.
		while(!order.empty()) {
			node = order.pop();
			
			if (set.contains(node)) {
				arr = new ArrayList<T>();
				arr.add(node);
				set.remove(node);
				if (revGraph.get(node) == null) {
					sccs.add(arr);
				}
				else {
					rec.push(new Pair<T, Iterator<T>>(node, revGraph.get(node).iterator()));
					while (true) {
						p = rec.pop();
						node = p.left;
						iter = p.right;
						while (iter.hasNext()) {
							T v2 = iter.next();
							if (set.contains(v2)) {
								set.remove(v2);
								arr.add(v2);
								// remember where to continue, then descend into v2
								rec.push(new Pair<T, Iterator<T>>(node, iter));
								node = v2;
								iter = revGraph.get(v2).iterator();
							}
						}
						order.push(node);
						if (rec.empty()) {
							// We have added all the children and the cycle has
							// terminated
							break;
						}
					}
					sccs.add(arr);
				}
			}
		}
		// Emptying the stack reverses the order in which components were found.
		while (!sccs.empty())
			ret.add(sccs.pop());

		return ret;
	}

	public ArrayList<ArrayList<T>> decompose() {
		return decompose(graph.keySet());
	}

	/**
	 * After replaceEdges node 1 points to 3 and 7 instead of 2 and 8, giving components {1, 2, 3,
	 * 6, 7}, {4, 5}, {0} and {8}.
	 */
	public static void main(String args[]) {
		SCCDecomposer<Integer> decomposer = new SCCDecomposer<Integer>();
		decomposer.add(8, 7);
		decomposer.add(0, 1);
		decomposer.add(6, 2);
		decomposer.add(1, 2);
		decomposer.add(2, 3);
		decomposer.add(7, 6);
		decomposer.add(3, 1);
		decomposer.add(5, 4);
		decomposer.add(4, 5);
		decomposer.add(1, 8);
		decomposer.replaceEdges(1, Arrays.asList(3, 7));
		ArrayList<ArrayList<Integer>> res = decomposer.decompose();
		for (ArrayList<Integer> p : res)
			System.out.println(p);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		for (T key : graph.keySet()) {
			builder.append(key);
			builder.append(" -> ");
			builder.append(graph.get(key));
			builder.append("\n");
		}

		return builder.toString();
	}
}
