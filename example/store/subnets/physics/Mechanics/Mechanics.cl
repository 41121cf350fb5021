@ada
space Mechanics
  claim Mass = Mass is conserved in a closed system.
  line Proof
    assert Mass from $maths.Numbers
