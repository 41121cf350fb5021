space Mechanics
  claim Mass = Mass is conserved.
  claim Energy = Energy is conserved.
