/*
 * Describes a linear optimisation problem: named blocks of variables laid out in one flat index
 * space, a list of linear constraints and a linear objective. addVarSet gives each new VariableSet
 * the next free run of flat indices, so a Variable's global index is its set's base plus its
 * row-major position in the set. Expressions map variables to coefficients. ObjectiveBase turns
 * one into a dense coefficient array and evaluates it as a dot product against a value vector. It
 * sizes that array from the count it is given, so variables whose sets are added later cannot be
 * indexed in it.
 */
package net.welvivo.cs.p4p.p2p.azureus.client.data.weights.opt;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class OptProblemBase {
	/**
	 * Names one cell of a VariableSet by its position inside that set; it holds no value itself.
	 */
	public static final class Variable implements Comparable<Variable> {
		private VariableSet parent_;
		public VariableSet getParent() {
			return parent_;
		}

		private int varSetIndex_;
		public int getVarSetIndex() {
			return varSetIndex_;
		}

		private Variable(VariableSet parent, int varSetIndex) {
			parent_ = parent;
			varSetIndex_ = varSetIndex;
		}

		/**
		 * Global flat index: a set with base 4 and a cell at position 5 gives 9, which is the slot
		 * where ObjectiveBase stores this variable's coefficient.
		 */
		public int getVarIdx() {
			return parent_.getBaseIndex() + getVarSetIndex();
		}

		/**
		 * Hashes by position only, so same-position variables from different sets share a hash,
		 * while equals still tells them apart by parent.
		 */
		public int hashCode() {
			return varSetIndex_;
		}

		public boolean equals(Object o) {
			if (o == this)
				return true;
			if (o == null || !(o instanceof Variable))
				return false;

			Variable oVar = (Variable) o;
			return (varSetIndex_ == oVar.varSetIndex_ && parent_.equals(oVar.parent_));
		}

		@Override
		public int compareTo(Variable o) {
			// Orders by position first and by set second, so the position-0 cells of every set
			// sort before any position-1 cell.
			int rc = Integer.valueOf(varSetIndex_).compareTo(o.varSetIndex_);
			if (rc != 0)
				return rc;

			return parent_.compareTo(o.parent_);
		}
	}

	public static final class VariableSet implements Comparable<VariableSet> {
		private OptProblemBase parent_;
		public OptProblemBase getParent() {
			return parent_;
		}

		private String name_;
		public String getName() {
			return name_;
		}

		private int baseIdx_;
		public int getBaseIndex() {
			return baseIdx_;
		}

		/**
		 * Dimensions of the set: n1 rows of n2 columns, with n2 equal to 1 for sets made through
		 * the one-argument addVarSet.
		 */
		private int n1_, n2_;

		private VariableSet(String name, int baseIdx, int n1, int n2) {
			name_ = name;
			baseIdx_ = baseIdx;
			n1_ = n1;
			n2_ = n2;
		}

		public Variable getVar(int i){
			return getVar(i, 0);
		}

		public Variable getVar(int i, int j){
			if (i >= n1_ || j >= n2_)
				throw new IllegalArgumentException("Variable index out of bounds");

			// Row-major position: with n2 = 3, getVar(2, 1) is 2*3+1 = 7. A new Variable is built
			// on each call, so callers must compare variables with equals, not ==.
			return new Variable(this, i * n2_ + j);
		}

		public int getVarCount(){
			return n1_ * n2_;
		}

		public int hashCode() {
			// Hashing by name alone stays consistent with equals, because equal sets always share
			// a name.
			return name_.hashCode();
		}

		public boolean equals(Object o){
			if (this == o)
				return true;
			if (o == null || !(o instanceof VariableSet))
				return false;

			VariableSet oSet = (VariableSet) o;
			return (name_.equals(oSet.name_) && baseIdx_ == oSet.baseIdx_ && n1_ == oSet.n1_ && n2_ == oSet.n2_);
		}

		@Override
		public int compareTo(VariableSet o) {
			int rc = name_.compareTo(o.name_);
			if (rc != 0)
				return rc;

			rc = Integer.valueOf(baseIdx_).compareTo(o.baseIdx_);
			if (rc != 0)
				return rc;

			rc = Integer.valueOf(n1_).compareTo(o.n1_);
			if (rc != 0)
				return rc;

			return Integer.valueOf(n2_).compareTo(o.n2_);
		}
	}

	public static class Expression {
		/**
		 * Linear combination in which each variable maps to its coefficient.
		 */
		private Map<Variable, Double> expr_;
		public Map<Variable, Double> getExpr() {
			return Collections.unmodifiableMap(expr_);
		}

		public Expression() {
			expr_ = new HashMap<Variable, Double>();
		}

		public void addVar(Variable var) {
			addVar(var, 1.0);
		}

		public void addVar(Variable var, double value) {
			// Adding a variable that is already present replaces its coefficient rather than
			// summing with it.
			expr_.put(var, value);
		}
	}

	public static final class Constraint {
		public static enum Type {
			LESS, // expr < rhs
			GREATER // expr > rhs
		}

		private Expression expr_ = new Expression();
		public Expression getExpr() {
			return expr_;
		}

		private Type type_ = Type.LESS;
		public Type getType(){
			return type_;
		}

		private double rhs_ = 0.0;
		public double getRHS() {
			return rhs_;
		}

		public Constraint(Type type, double rhs) {
			type_ = type;
			rhs_ = rhs;
		}
	}

	/**
	 * Dense form of an objective expression, indexed by global variable index.
	 */
	public static class ObjectiveBase {
		private double[] coeffs;

		public ObjectiveBase(int varCount, Expression obj) {
			// Slots for variables absent from obj stay 0.0. A variable whose global index is at or
			// beyond varCount throws ArrayIndexOutOfBoundsException.
			coeffs = new double[varCount];
			for (int i = 0; i < coeffs.length; i++)
				coeffs[i] = 0.0;

			for (Map.Entry<Variable, Double> e : obj.getExpr().entrySet())
				coeffs[e.getKey().getVarIdx()] = e.getValue();
		}

		/**
		 * Dot product of coefficients and values: coeffs {2, 0, 1} with vars {3, 5, 4} gives 2*3 +
		 * 0*5 + 1*4 = 10.
		 */
		public double function(double[] vars) {
			if (coeffs.length != vars.length)
				throw new IllegalArgumentException("Unexpected number of variables");

			double sum = 0.0;
			for (int i = 0; i < coeffs.length; i++)
				sum += coeffs[i] * vars[i];

			return sum;
		}
	};

	private Map<String, VariableSet> varSets_ = new HashMap<String, VariableSet>();

	/**
	 * Next free flat index, which is also the total number of variables allocated so far.
	 */
	private int nextVarIdx_ = 0;

	private Collection<Constraint> constraints_ = new LinkedList<Constraint>();
	protected Collection<Constraint> getConstraints() {
		return constraints_;
	}

	private Expression objective_;
	protected Expression getObjective() {
		return objective_;
	}

	public VariableSet addVarSet(String name, int n1){
		return addVarSet(name, n1, 1);
	}

	public VariableSet addVarSet(String name, int n1, int n2) {
		if (varSets_.containsKey(name))
			throw new IllegalArgumentException("Duplicate variable set name");

		// Sets take consecutive index ranges: adding x as 2 by 3 and then y with 4 gives x the
		// indices 0 to 5 and y the indices 6 to 9, leaving getVarCount() at 10.
		VariableSet result = new VariableSet(name, nextVarIdx_, n1, n2);
		// The constructor takes no parent, so the back-reference is set here.
		result.parent_ = this;
		nextVarIdx_ += result.getVarCount();

		varSets_.put(name, result);
		return result;
	}

	public VariableSet getVarSet(String name) {
		return varSets_.get(name);
	}

	public int getVarCount(){
		return nextVarIdx_;
	}

	public void addConstraint(Constraint c){
		constraints_.add(c);
	}

	public void setObjective(Expression value) {
		objective_ = value;
	}

	/**
	 * Vector filled with one value and sized to the current total variable count, matching the
	 * length ObjectiveBase.function expects when it was built with that same count.
	 */
	public double[] getConstVector(double value) {
		double[] result = new double[getVarCount()];
		for (int i=0; i < result.length; i++)
			result[i] = value;
		return result;
	}
}
