/*
 * Shift is a signed depth change whose payload is positive for In, negative for Out and zero for
 * None.
 */
package insight.compiler.ast

abstract class Shift(protected val payload: Int):
    def +(that: Shift): Shift =
        // In(2) + Out(3) sums 2 and -3 to -1, giving Out(1).
        val i = payload + that.payload

        if i > 0 then Shift.In(i)
        else if i < 0 then Shift.Out(-i)
        else Shift.None

trait ExpressionFeed:
    def consume[A](shift: Shift)(f: ExpressionFeed.Consumer[A]): Shift

object ExpressionFeed:
    type Consumer[A] = (Shift, Expression) => A

object Shift:
    case class In(i: Int) extends Shift(i)
    case class Out(i: Int) extends Shift(-i)
    case object None extends Shift(0)

    def apply(): Shift = None
