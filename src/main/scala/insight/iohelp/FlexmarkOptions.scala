package insight.iohelp

import com.vladsch.flexmark.util.data.MutableDataSet

/** The options the Markdown parser and renderer share. */
object FlexmarkOptions {
  def mkOptions(): MutableDataSet = new MutableDataSet()
}
