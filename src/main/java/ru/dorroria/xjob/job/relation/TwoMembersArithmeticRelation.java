/*
 * Checks an arithmetic relation between two members by gathering each side's parameters into a set
 * and testing every left/right pair, parsed as floats, against the relation kind. checkMembers
 * refills leftValues and rightValues, and notifyAllAboutCorrectChanged later notifies whatever
 * those sets hold, so it reaches the current parameters only after a check has run.
 */
package ru.dorroria.xjob.job.relation;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.dorroria.xjob.job.JobParameter;

class TwoMembersArithmeticRelation extends JobArithmeticRelation
{
  private final ArithmeticRelationMember left;
  private final ArithmeticRelationMember right;

  private final Set<JobParameter> leftValues = new HashSet<>(1);
  private final Set<JobParameter> rightValues  = new HashSet<>(1);

  protected TwoMembersArithmeticRelation(List<ArithmeticRelationMember> members, JobArithmeticRelation.Kind type)
  {
    super(type);
    this.left = members.get(0);
    this.right = members.get(1);
  }

  @Override
  protected void checkMembers()
  {
    leftValues.clear();
    rightValues.clear();

    left.addMyselfTo(leftValues);
    right.addMyselfTo(rightValues);

    // The first failing pair is recorded in lastResults and the scan stops; a value that does not
    // parse as a float ends the check with nothing recorded.
    for (JobParameter lpar : leftValues)
      for (JobParameter rpar : rightValues)
      {
        try
        {
          if (!check(Float.parseFloat(lpar.getValue()), Float.parseFloat(rpar.getValue())))
          {
            lastResults.add(lpar);
            lastResults.add(rpar);
            return;
          }
        }
        catch (NumberFormatException nfe)
        {
          return;
        }
      }
  }

  @Override
  void notifyAllAboutCorrectChanged()
  {
    // Parameters are copied into an array before the callbacks, so a callback that changes a set
    // does not disturb the loop; the array is reused for the right side when both sizes match.
    JobParameter[] valuesBuf = new JobParameter[leftValues.size()];
    leftValues.toArray(valuesBuf);
    for (JobParameter par : valuesBuf)
      par.arithmeticRelationChangedCorrect(this);

    if (valuesBuf.length != rightValues.size())
      valuesBuf = new JobParameter[rightValues.size()];
    rightValues.toArray(valuesBuf);
    for (JobParameter par : valuesBuf)
      par.arithmeticRelationChangedCorrect(this);
  }

  private boolean check(float left, float right)
  {
    switch (type)
    {
      case EQUAL:
        return left == right;
      case GREATER:
        return left > right;
      case GREATER_OR_EQUAL:
        return left >= right;
      case MULTI:
        // MULTI tests divisibility, e.g. 6 % 3 is 0 and passes, 7 % 2 is 1 and fails; a zero right
        // side gives NaN, which fails.
        return left % right == 0;
    }
    // Kinds not listed in the switch always pass.
    return true;
  }
}
