space Broken
  assert Nowhere
