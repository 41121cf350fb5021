/// Counting things
space Numbers
  claim Two = One and one make two.
